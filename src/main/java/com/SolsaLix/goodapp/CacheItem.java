/*
 * Holds one URI's cache state as plain mutable fields that AudioCacheMap creates, changes and
 * writes out. A new item is NONE, not downloaded, at progress 0 and with an empty path.
 */
package com.SolsaLix.goodapp;

/** One entry of the audio cache map: the state of one track URI. */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    /** The downloaded file, "" when there is none. */
    public String path = "";
    public int progress;

    /** A fresh item for a key the map does not hold. */
    public static CacheItem getDefault() {
        return new CacheItem();
    }
}
