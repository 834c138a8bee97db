/*
 * Keeps per-URI cache state in a ConcurrentHashMap and converts it to and from a tab-separated
 * text file. Setters create an item on first use through put. Only setStatus notifies the status
 * listener. load merges the file's lines into whatever the map already holds; save rewrites the
 * whole file.
 */
package com.SolsaLix.goodapp;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: track URI to CacheItem. Its file holds one line per item,
 * "uri TAB status TAB downloaded TAB progress TAB path", in UTF-8.
 */
class AudioCacheMap {

    interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileDeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Takes in the other map's items; they win over this map's items under the same key. */
    void merge(AudioCacheMap other) {
        // Keys present only in this map are kept.
        items.putAll(other.items);
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A downloaded flag without a path, or a path without the flag, does not count as cached.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh default that is not stored, so changing it leaves the map
        // untouched. Writes must go through the setters.
        return item != null ? item : CacheItem.getDefault();
    }

    /**
     * Returns the stored item, inserting a default the first time a key is seen.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.getDefault();
            items.put(key, item);
        }
        return item;
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        put(key).status = status;
        // The listener runs after the status is stored, on the caller's thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        put(key).path = path;
    }

    void setDownloaded(String key, boolean downloaded) {
        put(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        put(key).progress = progress;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.SolsaLix.goodapp/files/audio").getPath();
    }

    /**
     * A file in getDirectory() that no file holds yet, named after the URI with its hash so equal
     * names don't collide; where that name is taken, a number goes in front of it.
     */
    String generatePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    void load(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields. "uri\tNONE\tfalse\t0\t" therefore
                // gives 5 fields with an empty path; without it, split would return 4 and the line
                // would be rejected.
                String[] fields = line.split("\t", -1);
                // One malformed line aborts the load, but the lines read before it stay in the
                // map. An unknown status name throws from valueOf, and a bad number throws from
                // parseInt.
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = put(fields[0]);
                item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.path = fields[4];
            }
        } finally {
            in.close();
        }
    }

    void save(File file) throws IOException {
        // Truncates the file; entries are written in the map's iteration order.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.write(e.getKey() + "\t" + item.status.name() + "\t" + item.downloaded + "\t"
                        + item.progress + "\t" + item.path + "\n");
            }
        } finally {
            out.close();
        }
    }
}
