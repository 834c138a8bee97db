/*
 * Fills the owner's track-info fields once a track's tags arrive, then shows the track-info
 * dialog. Title and description always come from the item; artist, album and year come from the
 * tags, or are empty strings when the lookup returned null.
 */
package com.SolsaLix.goodapp;

final class Audio307994_TrackTagsListener implements TrackInfoListener {
    final Audio307994 owner;
    final AudioItem item;

    Audio307994_TrackTagsListener(Audio307994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The waiting dialog is removed before any field changes.
        owner.removeDialog(Audio307994.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();

        // Every field is assigned before the views are updated and the dialog is prepared and
        // shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio307994.DIALOG_TRACK_INFO);
    }
}
