package com.SolsaLix.goodapp;

/**
 * Callback for one metadata lookup. Errors only store a message and show nothing; a result is
 * shown for the item captured at construction.
 */
final class Audio307992$16 implements MetadataTask.ResultCallback {
	@Override
	final public void onError(final String msg, final int code) {
		// only error codes -3 and -1 keep the message
		if ( (-3 == code) || (-1 == code) ) {
			audio.lastMetadataUrl = msg;
		}
		return;
	}
	
	@Override
	final public void onResult(final PlaylistResult result) {
		audio.showTrackInfo(item, result);
		return;
	}
	Audio307992$16(final Audio307992 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
		return;
	}
	final Audio307992 audio;
	final AudioItem item;
}
