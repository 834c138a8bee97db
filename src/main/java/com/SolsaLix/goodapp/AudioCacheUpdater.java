/*
 * Applies one finished download to a cache file on a worker thread. It prefers the map registered
 * in memory, so that map and the file stay in step. Without one, it rebuilds the state from the
 * file, or from nothing when the file is missing, then saves.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file. The SAVED or ERROR report carries
 * the request's extras, KEY, PATH and the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.SolsaLix.goodapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.SolsaLix.goodapp.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With nothing registered, a missing file yields a map holding only this key, and save
            // then creates the file.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.SolsaLix.goodapp.extra.PATH"));
            map.setDownloaded(key, true);
            // The status is set last, so a status listener on a registered map already sees the
            // path and the downloaded flag.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Intent report = new Intent("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the report, so receivers get back exactly what they
        // sent.
        report.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
