/*
 * Reads a track's tags from an asset file descriptor on a background thread, then hands the
 * resulting TrackInfo, or null for an unreadable file, to the listener on the main thread. The
 * retriever and the descriptor are released on every path, whether or not reading succeeded, so
 * callers only have to open the descriptor and call execute.
 */
package com.SolsaLix.goodapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets, which it closes when done. */
class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so execute must be given at least one. Any extra
        // descriptors are neither read nor closed.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes within the file behind the
            // descriptor, which can hold other data as well.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read.
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already read, or never readable.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
