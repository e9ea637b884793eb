/*
 * Holds a position and passes it to the fragment's showPosition when run.
 */
package com.lorsalor.gallerycast;

public class SeekRunnable implements Runnable {
    final VideoFragment seeker;
    final int position;

    public SeekRunnable(int position, VideoFragment seeker) {
        this.position = position;
        this.seeker = seeker;
    }

    @Override
    public void run() {
        seeker.showPosition(position);
    }
}
