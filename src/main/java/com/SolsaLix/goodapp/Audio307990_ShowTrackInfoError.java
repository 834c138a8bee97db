/*
 * Runnable for a failed track-info lookup. The activity it holds owns the progress dialog being
 * removed and also serves as the Context for the long error toast.
 */
package com.SolsaLix.goodapp;

import android.widget.Toast;

final class Audio307990_ShowTrackInfoError implements Runnable {
    final Audio307990 audio;

    Audio307990_ShowTrackInfoError(Audio307990 activity) {
     audio = activity;
    }

    @Override
    public final void run() {
     audio.removeDialog(Audio307990.DIALOG_GETTING_TRACK_INFO);
     Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
