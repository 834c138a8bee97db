package com.SolsaLix.goodapp;

final class Audio307990$18 implements Runnable {
    final Audio307990 audio;
    final AudioItem item;

    Audio307990$18(Audio307990 activity, AudioItem audioItem) {
     audio = activity;
     item = audioItem;
    }

    @Override
    public final void run() {
     audio.removeDialog(3);
     audio.hideTrackInfoProgress();
     audio.clearTrackInfoViews();
     audio.trackInfoTitle = item.title;
     audio.trackInfoArtist = "";
     audio.trackInfoAlbum = "";
     audio.trackInfoYear = "";
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     audio.updateTrackInfoViews();
     audio.showingTrackInfo = true;
     audio.showDialog(2);
    }
}
