/*
 * Runnable for a failed lookup on the Audio307994 owner. The owner is both the activity whose
 * progress dialog is removed and the context for the toast.
 */
package com.SolsaLix.goodapp;

import android.widget.Toast;

final class Audio307994_ShowTrackInfoError implements Runnable {
    final Audio307994 owner;

    Audio307994_ShowTrackInfoError(Audio307994 owner) {
        this.owner = owner;
    }

    /**
     * Removes the progress dialog, then shows a long toast saying track info could not be retrieved.
     */
    @Override
    public final void run() {
    owner.removeDialog(Audio307994.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
        .show();
}
}
