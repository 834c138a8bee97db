/*
 * Names the one way the service plays a track: as a stream.
 */
package com.SolsaLix.goodapp;

/** How the playback service plays a track. */
enum PlayerType {
    STREAM
}
