/*
 * Holds a snapshot of three tags read once from a MediaMetadataRetriever when it is built, plus a
 * helper that releases the retriever afterwards.
 */
package com.SolsaLix.goodapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track's tags; each is null when the file has none. */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source; the fields never change after these three
        // reads.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Releases the retriever and swallows the IOException that release declares, so callers can
     * use it in a finally block without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it either way.
        }
    }
}
