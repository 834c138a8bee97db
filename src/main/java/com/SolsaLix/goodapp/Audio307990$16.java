package com.SolsaLix.goodapp;

final class Audio307990$16 implements MetadataTask.ResultCallback {
    final Audio307990 audio;
    final AudioItem item;

    Audio307990$16(Audio307990 activity, AudioItem audioItem) {
     audio = activity;
     item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
     audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
     // Only codes -3 and -1 keep the message in lastHtml. All other codes are dropped silently.
     switch (i) {
     default:
         return;
     case -3:
     case -1:
         audio.lastHtml = s;
         return;
     }
    }
}
