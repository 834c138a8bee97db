/*
 * Runnable for a failed lookup on the Audio307993 activity. It needs only the activity, which both
 * owns the progress dialog and is the context for the toast.
 */
package com.SolsaLix.goodapp;

import android.widget.Toast;

final class Audio307993_ShowTrackInfoError
	implements Runnable
{

	/**
	 * Removes the progress dialog and tells the user with a long toast that the track info could not be
	 * fetched.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(Audio307993.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio307993_ShowTrackInfoError(final Audio307993 audio)
	{
		this.audio = audio;
	}

	final Audio307993 audio;
}
