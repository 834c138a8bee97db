package com.SolsaLix.goodapp;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307993, AudioItem, TrackInfo

final class Audio307993$17
	implements TrackInfoListener
{

	/**
	 * Fills the track fields from the lookup, then shows dialog 2. Dialog 3 is removed first, so
	 * it is built afresh when next shown.
	 */
	@Override
	public void onTrackInfo(final TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio307993.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			// A null result still opens the dialog, with empty strings so artist, album and year
			// are never null in the views.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio307993.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		Audio307993.clearTrackInfoState(audio);
		audio.showDialog(2);
	}

	Audio307993$17(final Audio307993 audio, final AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio307993 audio;
	final AudioItem item;
}
