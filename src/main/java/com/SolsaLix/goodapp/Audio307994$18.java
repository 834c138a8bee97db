package com.SolsaLix.goodapp;

final class Audio307994$18 implements Runnable {
    final Audio307994 owner;
    final AudioItem item;

    Audio307994$18(Audio307994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows only the item's title and description with blank fetched fields. Unlike the trackInfo
     * callback, prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog( 3);
        owner.killProgressDialogAndTimer();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
