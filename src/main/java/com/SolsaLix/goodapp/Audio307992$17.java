package com.SolsaLix.goodapp;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307992, AudioItem, TrackInfo

final class Audio307992$17
	implements TrackInfoListener
{
	/**
	 * Fills the track fields from the lookup, then shows dialog 2. Dialog 3 is removed first, so
	 * it is built afresh when next shown.
	 */
	@Override
	final public void onTrackInfo(final TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio307992.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else
		{
			// A null result still opens the dialog, with empty strings so artist, album and year
			// are never null in the views.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio307992.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		Audio307992.clearTrackInfoState(audio);
		audio.showDialog(2);
	}

	Audio307992$17(final Audio307992 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio307992 audio;
	final AudioItem item;
}
