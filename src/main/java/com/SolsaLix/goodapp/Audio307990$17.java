package com.SolsaLix.goodapp;

final class Audio307990$17 implements TrackInfoListener {
  final Audio307990 audio;
  final AudioItem item;

  Audio307990$17(Audio307990 activity, AudioItem audioItem) {
   audio = activity;
   item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
   // Progress dialog 3 is removed and every track-info field is filled before dialog 2 is shown.
   audio.removeDialog(3);
   audio.hideTrackInfoProgress();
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
   audio.updateTrackInfoViews();
   audio.showingTrackInfo = true;
   audio.clearTrackInfoViews();
   audio.showDialog(2);
  }
}
