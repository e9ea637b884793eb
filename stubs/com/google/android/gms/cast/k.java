/*
 * Stand-in for Play services' MediaStatus (cast.k): the player state and position a receiver
 * last reported.
 */
package com.google.android.gms.cast;

public class k {
    private final int playerState;
    private final long streamPosition;

    k(int playerState, long streamPosition) {
        this.playerState = playerState;
        this.streamPosition = streamPosition;
    }

    /** getPlayerState: 0 unknown, 1 idle, 2 playing, 3 paused, 4 buffering */
    public int b() {
        return playerState;
    }

    /** getStreamPosition, in ms */
    public long f() {
        return streamPosition;
    }
}
