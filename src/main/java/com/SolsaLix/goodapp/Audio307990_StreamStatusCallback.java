/*
 * Result callback for one metadata lookup on a given item. A successful PlaylistResult is handed,
 * together with the item captured at construction, to the activity's showTrackInfo. Errors never
 * show anything to the user.
 */
package com.SolsaLix.goodapp;

final class Audio307990_StreamStatusCallback implements MetadataTask.ResultCallback {
    final Audio307990 audio;
    final AudioItem item;

    Audio307990_StreamStatusCallback(Audio307990 activity, AudioItem audioItem) {
     audio = activity;
     item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
     audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
     // Only ERROR_BAD_HTML and ERROR_BAD_URL keep the URL in lastBadUrl. Other codes are dropped.
     switch (code) {
     default:
         return;
     case MetadataTask.ERROR_BAD_HTML:
     case MetadataTask.ERROR_BAD_URL:
         audio.lastBadUrl = url;
         return;
     }
    }
}
