/*
 * Metadata callback bound to one Audio307993 activity and one item: results flow to the activity's
 * showTrackInfo, and errors may update lastBadUrl.
 */
package com.SolsaLix.goodapp;

final class Audio307993_StreamStatusCallback
	implements MetadataTask.ResultCallback
{

	@Override
	public void onError(final String url, final int code)
	{
		// Bad-HTML and bad-URL codes overwrite lastBadUrl. Every other code is ignored, and the
		// previous value stays.
		if (MetadataTask.ERROR_BAD_HTML == code || MetadataTask.ERROR_BAD_URL == code)
		{
            audio.lastBadUrl = url;
		}
	}

	/**
	 * Success path: passes the result and the item captured at construction to showTrackInfo.
	 * Errors only store the URL and show nothing.
	 */
	@Override
	public void onResult(final PlaylistResult result)
	{
		audio.showTrackInfo(item, result);
	}

	Audio307993_StreamStatusCallback(final Audio307993 audio, final AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio307993 audio;
	final AudioItem item;
}
