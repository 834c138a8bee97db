/*
 * Runnable that shows the Audio307993 track-info dialog from the captured item alone. The progress
 * dialog is removed, and the activity's static helpers reset and clear state before the fields are
 * written and the views refreshed.
 */
package com.SolsaLix.goodapp;

final class Audio307993_ShowItemInfo
	implements Runnable
{

	/**
	 * Fallback without a lookup: only title and description come from the item, and every other
	 * field is set empty before the info dialog opens.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(Audio307993.DIALOG_GETTING_TRACK_INFO);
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
		audio.showDialog(Audio307993.DIALOG_TRACK_INFO);
	}

	Audio307993_ShowItemInfo(final Audio307993 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio307993 audio;
	final AudioItem item;
}
