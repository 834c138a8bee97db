/*
 * Listener that turns a tag lookup for one item into the track-info dialog. Title and description
 * come from the item, and artist, album and year come from the lookup.
 */
package com.SolsaLix.goodapp;

final class Audio307990_TrackTagsListener implements TrackInfoListener {
  final Audio307990 audio;
  final AudioItem item;

  Audio307990_TrackTagsListener(Audio307990 activity, AudioItem audioItem) {
   audio = activity;
   item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
   // The progress dialog is removed and every track-info field is filled before the info dialog is shown.
   audio.removeDialog(Audio307990.DIALOG_GETTING_TRACK_INFO);
   audio.resetTrackInfo();
   audio.trackInfoTitle = item.title;
   // A null result leaves artist, album and year empty rather than null. The Shoutcast field is
   // always cleared.
   if (trackInfo != null) {
    audio.trackInfoArtist = trackInfo.artist;
    audio.trackInfoAlbum = trackInfo.album;
    audio.trackInfoYear = trackInfo.year;
   } else {
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
   }
   audio.trackInfoShoutcast = "";
   audio.trackInfoDescription = item.description;
   // Views are refreshed only after every field is assigned, so they show this item's values
   // rather than leftovers from an earlier track.
   audio.updateTrackInfoViews();
   audio.showingTrackInfo = true;
   // Unlike the fallback runnable, clearTrackInfoState runs here after the fields are set and the
   // flag is raised, just before the dialog opens.
   audio.clearTrackInfoState();
   audio.showDialog(Audio307990.DIALOG_TRACK_INFO);
  }
}
