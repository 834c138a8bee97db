package com.SolsaLix.goodapp;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307993, AudioItem

final class Audio307993$18
	implements Runnable
{

	/**
	 * Fallback without a lookup: only title and description come from the item, and every other
	 * field is set empty before dialog 2 opens.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(3);
		Audio307993.resetTrackInfo(audio);
		Audio307993.clearTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio307993.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio307993$18(final Audio307993 audio, final AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio307993 audio;
	final AudioItem item;
}
