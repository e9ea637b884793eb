/*
 * Stand-in for Play services' MediaStatus: the player state and position a receiver
 * last reported.
 */
package com.google.android.gms.cast;

public class MediaStatus {
    private final int playerState;
    private final long streamPosition;

    MediaStatus(int playerState, long streamPosition) {
        this.playerState = playerState;
        this.streamPosition = streamPosition;
    }

    /** 0 unknown, 1 idle, 2 playing, 3 paused, 4 buffering */
    public int getPlayerState() {
        return playerState;
    }

    /** In ms */
    public long getStreamPosition() {
        return streamPosition;
    }
}
