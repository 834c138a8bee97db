/*
 * Turns the outcome of a tag lookup for one item into the Audio307992 track-info dialog. It
 * combines item fields with lookup fields and relies on the activity's static helpers for reset,
 * view refresh and state clearing.
 */
package com.SolsaLix.goodapp;

final class Audio307992_TrackTagsListener
	implements TrackInfoListener
{
	/**
	 * Fills the track fields from the lookup, then shows the info dialog. The progress dialog is
	 * removed first, so it is built afresh when next shown.
	 */
	@Override
	final public void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(Audio307992.DIALOG_PROGRESS);
		Audio307992.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else
		{
			// A null result still opens the dialog, with empty strings so artist, album and year
			// are never null in the views.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The Shoutcast field is blanked on both paths, so it never keeps a value from an earlier
		// item.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio307992.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		// clearTrackInfoState runs here after the fields are filled, whereas the fallback runnable
		// calls it before them.
		Audio307992.clearTrackInfoState(audio);
		audio.showDialog(Audio307992.DIALOG_TRACK_INFO);
	}

	Audio307992_TrackTagsListener(final Audio307992 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio307992 audio;
	final AudioItem item;
}
