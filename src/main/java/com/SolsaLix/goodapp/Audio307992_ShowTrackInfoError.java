/*
 * Runnable for a failed lookup on the Audio307992 activity. The message comes from the
 * unable_to_get_track_info string, and the activity serves as the toast's context.
 */
package com.SolsaLix.goodapp;

import android.widget.Toast;

final class Audio307992_ShowTrackInfoError
	implements Runnable
{

	/**
	 * Removes the progress dialog and shows a long toast.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(Audio307992.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio307992_ShowTrackInfoError(final Audio307992 audio)
	{
		this.audio = audio;
	}

	final Audio307992 audio;
}
