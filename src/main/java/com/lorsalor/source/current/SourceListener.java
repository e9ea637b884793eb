package com.lorsalor.source.current;

/**
 * Notified when a source changes
 *
 */
public interface SourceListener {
    /**
     * Called on the thread that set the source, after the old source has been released.
     */
    void onSourceChanged(SourceChangeEvent event);
}
