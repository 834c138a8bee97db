/*
 * A single static lookup of the player type, which returns PlayerType.STREAM for every caller and
 * every context.
 */
package com.SolsaLix.goodapp;

import android.content.Context;

/** The user's playback settings. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has no setting for the player, so every screen plays through the stream player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
