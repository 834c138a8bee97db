package com.SolsaLix.goodapp;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307993, AudioItem

final class Audio307993$16
	implements MetadataTask.ResultCallback
{

	@Override
	public void onError(final String msg, final int code)
	{
		// only error codes -3 and -1 keep the message
		if (-3 == code || -1 == code)
		{
            audio.lastHtml = msg;
		}
	}

	/**
	 * Success path: passes the result and the item captured at construction to showTrackInfo.
	 * Errors only store a message and show nothing.
	 */
	@Override
	public void onResult(final PlaylistResult result)
	{
		audio.showTrackInfo(item, result);
	}

	Audio307993$16(final Audio307993 audio, final AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio307993 audio;
	final AudioItem item;
}
