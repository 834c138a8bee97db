/*
 * Runnable that shows the track-info dialog for one item using only that item's title and
 * description. It first drops the progress dialog, then resets and clears the activity's
 * track-info state and blanks every lookup field, so no value from an earlier track remains.
 */
package com.SolsaLix.goodapp;

final class Audio307990_ShowItemInfo implements Runnable {
    final Audio307990 audio;
    final AudioItem item;

    Audio307990_ShowItemInfo(Audio307990 activity, AudioItem audioItem) {
     audio = activity;
     item = audioItem;
    }

    @Override
    public final void run() {
     audio.removeDialog(Audio307990.DIALOG_GETTING_TRACK_INFO);
     audio.resetTrackInfo();
     audio.clearTrackInfoState();
     audio.trackInfoTitle = item.title;
     audio.trackInfoArtist = "";
     audio.trackInfoAlbum = "";
     audio.trackInfoYear = "";
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     audio.updateTrackInfoViews();
     audio.showingTrackInfo = true;
     audio.showDialog(Audio307990.DIALOG_TRACK_INFO);
    }
}
