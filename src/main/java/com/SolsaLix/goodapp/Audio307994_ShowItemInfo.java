/*
 * Runnable that opens the Audio307994 track-info dialog for an item without lookup data. It works
 * through the owner's instance methods in a fixed order: remove the progress dialog, reset,
 * prepare the dialog, write the fields, refresh the views, raise the flag and show.
 */
package com.SolsaLix.goodapp;

final class Audio307994_ShowItemInfo implements Runnable {
    final Audio307994 owner;
    final AudioItem item;

    Audio307994_ShowItemInfo(Audio307994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows only the item's title and description with blank fetched fields. Unlike the trackInfo
     * callback, prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio307994.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed after all six fields are written, so none shows a value from an
        // earlier item.
        owner.updateTrackViews();

        owner.showingTrackInfo = true;
        owner.showDialog(Audio307994.DIALOG_TRACK_INFO);
    }
}
