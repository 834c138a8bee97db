/*
 * Ties one metadata lookup to the Audio307994 owner and the item captured at construction. A
 * successful result is forwarded with that item, and errors never reach the user.
 */
package com.SolsaLix.goodapp;

/**
 * Passes a metadata result to the owner for this item. Error codes ERROR_BAD_HTML and
 * ERROR_BAD_URL record the url in lastBadUrl; other codes are ignored.
 */
final class Audio307994_StreamStatusCallback implements MetadataTask.ResultCallback {
    final Audio307994 owner;
    final AudioItem item;

    Audio307994_StreamStatusCallback(Audio307994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
        case MetadataTask.ERROR_BAD_HTML:
        case MetadataTask.ERROR_BAD_URL:
            owner.lastBadUrl = url;
            break;
        // Other codes leave lastBadUrl as it was, so it keeps the last bad-HTML or bad-URL
        // address.
        default:
            break;
        }
    }
}
