/*
 * Saves on a worker thread, one intent at a time, after first going to the foreground. It writes
 * the map the cache service currently holds for the given file name, so whatever is in memory
 * replaces the file. It then broadcasts a local report keyed by that name.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so each start has to bring the service to the foreground. */
    static void startForeground(Service service) {
        // Before Android O nothing is shown. From O on, the foreground notification uses the
        // "audio_cache" channel and the download icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no registered map, no file is written and the report is ERROR.
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Action is "...AudioCacheSaver.broadcast." followed by SAVED or ERROR.
        Intent report = new Intent("com.SolsaLix.goodapp.AudioCacheSaver.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.SolsaLix.goodapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
