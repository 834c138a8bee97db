/*
 * Callback through which a tag lookup hands back its single result.
 */
package com.SolsaLix.goodapp;

/** Receives the tags a lookup read, on the main thread; null when the file could not be read. */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
