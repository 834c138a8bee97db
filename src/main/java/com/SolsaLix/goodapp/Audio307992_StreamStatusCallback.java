/*
 * Connects a metadata lookup to the Audio307992 activity, carrying the item fixed at construction
 * along with the result into showTrackInfo.
 */
package com.SolsaLix.goodapp;

/**
 * Callback for one metadata lookup. Errors only store the URL and show nothing; a result is
 * shown for the item captured at construction.
 */
final class Audio307992_StreamStatusCallback implements MetadataTask.ResultCallback {
	@Override
	final public void onError(final String url, final int code) {
		// Only bad-HTML and bad-URL codes overwrite lastBadUrl. Any other code leaves the earlier
		// value in place.
		if ( (MetadataTask.ERROR_BAD_HTML == code) || (MetadataTask.ERROR_BAD_URL == code) ) {
			audio.lastBadUrl = url;
		}
	}
	
	@Override
	final public void onResult(final PlaylistResult result) {
		audio.showTrackInfo(item, result);
	}
	Audio307992_StreamStatusCallback(final Audio307992 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	final Audio307992 audio;
	final AudioItem item;
}
