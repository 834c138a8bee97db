package com.SolsaLix.goodapp;

import android.widget.Toast;

// Referenced classes of package com.SolsaLix.goodapp:
//            Audio307992

final class Audio307992$19
	implements Runnable
{

	/**
	 * Removes dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	Audio307992$19(final Audio307992 audio)
	{
		this.audio = audio;
	}

	final Audio307992 audio;
}
