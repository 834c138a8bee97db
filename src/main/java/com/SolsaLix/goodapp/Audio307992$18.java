package com.SolsaLix.goodapp;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307992, AudioItem

final class Audio307992$18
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
		Audio307992.resetTrackInfo(audio);
		Audio307992.clearTrackInfoState(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio307992.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio307992$18(final Audio307992 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio307992 audio;
	final AudioItem item;
}
