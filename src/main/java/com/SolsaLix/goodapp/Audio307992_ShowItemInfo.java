/*
 * Runnable for showing an item without lookup data on the Audio307992 activity. It closes the
 * progress dialog and resets and clears the track state through the activity's static helpers. It
 * then writes the fields from the captured item and opens the info dialog.
 */
package com.SolsaLix.goodapp;

final class Audio307992_ShowItemInfo
	implements Runnable
{

	/**
	 * Fallback without a lookup: only title and description come from the item, and every other
	 * field is set empty before the info dialog opens.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(Audio307992.DIALOG_PROGRESS);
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
		audio.showDialog(Audio307992.DIALOG_TRACK_INFO);
	}

	Audio307992_ShowItemInfo(final Audio307992 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio307992 audio;
	final AudioItem item;
}
