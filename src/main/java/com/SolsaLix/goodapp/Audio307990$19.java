package com.SolsaLix.goodapp;

import android.widget.Toast;

final class Audio307990$19 implements Runnable {
    final Audio307990 audio;

    Audio307990$19(Audio307990 activity) {
     audio = activity;
    }

    @Override
    public final void run() {
     // The literal 1 is Toast.LENGTH_LONG.
     audio.removeDialog(3);
     Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
