package com.SolsaLix.goodapp;

/**
 * Passes a metadata result to the owner for this item. Error codes -3 and -1 record the url in
 * lastBadHtml; other codes are ignored.
 */
final class Audio307994$16 implements MetadataTask.ResultCallback {
    final Audio307994 owner;
    final AudioItem item;

    Audio307994$16(Audio307994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int result) {
        switch (result) {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
