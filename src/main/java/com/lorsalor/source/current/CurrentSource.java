package com.lorsalor.source.current;

import com.lorsalor.gallerycast.MediaStream;

import java.util.ArrayList;

/**
 * Maintains a single active source. Listeners are notified when it changes.
 */
public class CurrentSource {

    private static CurrentSource instance;

    private ArrayList<SourceListener> listeners = new ArrayList<SourceListener>(3);
    private MediaStream currentSource;

    private static CurrentSource getInstance() {
        if (instance == null)
            instance = new CurrentSource();
        return instance;
    }
    /**
     * Get the current source
     */
    public static MediaStream getCurrentSource() {
         return getInstance().currentSource;
    }

    /**
     * Set the current source, releasing the previous one
     */
    public static synchronized void setCurrentSource(MediaStream source) {
        CurrentSource instance = getInstance();
        MediaStream oldSource = instance.currentSource;
        // Changes only when the new source differs from the old both by identity and by equals.
        // Setting an equal source keeps the old one and releases nothing.
        if (source != oldSource && (source != null && !source.equals(oldSource)
                || oldSource != null && !oldSource.equals(source))) {
            instance.currentSource = source;
            SourceChangeEvent event = new SourceChangeEvent();
            event.oldSource = oldSource;
            event.newSource = source;
            // The old source is released before listeners run, so listeners receive an event whose
            // oldSource is already released.
            if (event.oldSource != null)
                event.oldSource.release();
            instance.notifyListeners(event);
        }
    }


    private void notifyListeners(SourceChangeEvent event) {
        SourceListener[] listenerArray;
        synchronized(listeners) {
            // Snapshot under the lock so a listener can add or remove listeners during its
            // callback without a ConcurrentModificationException.
            listenerArray = listeners.toArray(new SourceListener[listeners.size()]);
        }
        for (SourceListener listener : listenerArray) {
            listener.onSourceChanged(event);
        }
    }

    /**
     * Add a listener which is notified when the source changes
     */
    public static void addListener(SourceListener listener) {
        CurrentSource instance = getInstance();
        synchronized (instance.listeners) {
            instance.listeners.add(listener);
        }
    }

    /**
     * Returns true only if the listener was registered.
     */
    public static boolean removeListener(SourceListener listener) {
        CurrentSource instance = getInstance();
        synchronized (instance.listeners) {
            return instance.listeners.remove(listener);
        }
    }

}
