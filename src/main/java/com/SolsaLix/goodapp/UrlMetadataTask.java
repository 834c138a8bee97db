/*
 * Runs one lookup. doInBackground reads the tags of the first URL off the main thread and always
 * releases its retriever. onPostExecute then passes the TrackInfo, or null on failure, to the
 * listener.
 */
package com.SolsaLix.goodapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
class UrlMetadataTask extends MetadataLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // A new retriever for each run; the finally releases it whether reading succeeds or
        // throws.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever takes a URL only with the headers argument; without it, a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read.
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
