/*
 * Keeps the registered playback listeners and forwards state, position, item and volume events to
 * each in order of registration. Every notify method iterates over an array copy taken under the
 * list's lock, so a listener may add or remove listeners from inside its callback without
 * disturbing the loop in progress.
 */
package com.lorsalor.gallerycast;

import com.lorsalor.image.MediaDetails;

import java.util.ArrayList;

public class ListenerList {
    protected final ArrayList<PlaybackListener> listeners = new ArrayList<>(3);

    public void addListener(final PlaybackListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(final PlaybackListener listener) {
        // Removes only the first matching entry and returns false when the listener was not
        // registered; a listener added twice needs two removals.
        return listeners.remove(listener);
    }

    public void notifyState(final int state) {
        for (PlaybackListener listener : snapshotListeners())
            listener.onStateChanged(state);
    }

    public void notifyPosition(final int seconds) {
        for (PlaybackListener listener : snapshotListeners())
            listener.onPositionChanged(seconds);
    }

    public void notifyItem(final MediaDetails item) {
        for (PlaybackListener listener : snapshotListeners())
            listener.onItemChanged(item);
    }

    public void notifyVolume(final int packedVolume) {
        for (PlaybackListener listener : snapshotListeners())
            listener.onVolumeChanged(packedVolume);
    }

    /**
     * Removes all listeners.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Snapshot the dynamic array so we can modify within call backs.
     */
    private PlaybackListener[] snapshotListeners() {
        synchronized (listeners) {
            return listeners.toArray(new PlaybackListener[listeners.size()]);
        }
    }
}
