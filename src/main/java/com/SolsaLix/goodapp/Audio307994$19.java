package com.SolsaLix.goodapp;

import android.widget.Toast;

final class Audio307994$19 implements Runnable {
    final Audio307994 owner;

    Audio307994$19(Audio307994 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3, then shows a long toast saying track info could not be retrieved.
     */
    @Override
    public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
        .show();
}
}
