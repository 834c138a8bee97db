/*
 * Runs one load per intent on the IntentService worker thread. The intent names a file; the
 * service parses it into a fresh map and broadcasts one of three local actions. A later step can
 * react to the report alone, because the request's MERGE_AND_DELETE flag is echoed back.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file named by FILENAME from the app's private files into a new map, registers
 * it with AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
        // Starts as ERROR, so a parse failure only has to skip the assignment below.
        String result = "ERROR";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A new map with no delete listener. If load throws partway through, the map is
                // dropped and never registered.
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(file);
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The result becomes the suffix of the action, e.g.
        // "...AudioCacheLoader.broadcast.LOADED".
        Intent report = new Intent("com.SolsaLix.goodapp.AudioCacheLoader.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.SolsaLix.goodapp.extra.FILENAME", filename);
        // A missing flag is echoed as false.
        report.putExtra("com.SolsaLix.goodapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.SolsaLix.goodapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
