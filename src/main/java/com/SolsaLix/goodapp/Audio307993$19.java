package com.SolsaLix.goodapp;

import android.widget.Toast;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307993

final class Audio307993$19
	implements Runnable
{

	/**
	 * Removes dialog 3 and tells the user with a long toast that the track info could not be
	 * fetched.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio307993$19(final Audio307993 audio)
	{
		this.audio = audio;
	}

	final Audio307993 audio;
}
