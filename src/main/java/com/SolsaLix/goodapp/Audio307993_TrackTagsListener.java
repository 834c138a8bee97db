/*
 * Turns a tag lookup for one item into the Audio307993 track-info dialog. Title and description
 * come from the item and the other tags from the lookup, and the activity's static helpers do the
 * reset, view refresh and state clearing.
 */
package com.SolsaLix.goodapp;

final class Audio307993_TrackTagsListener
	implements TrackInfoListener
{

	/**
	 * Fills the track fields from the lookup, then shows the info dialog. The progress dialog is
	 * removed first, so it is built afresh when next shown.
	 */
	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(Audio307993.DIALOG_GETTING_TRACK_INFO);
		Audio307993.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			// A null result still opens the dialog, with empty strings so artist, album and year
			// are never null in the views.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on both paths, so it never carries a value over from an
		// earlier item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio307993.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		// State is cleared only after the fields are set and the flag is raised, the reverse of
		// the order in the fallback runnable.
		Audio307993.clearTrackInfoState(audio);
		audio.showDialog(Audio307993.DIALOG_TRACK_INFO);
	}

	Audio307993_TrackTagsListener(final Audio307993 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio307993 audio;
	final AudioItem item;
}
