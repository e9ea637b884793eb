/*
 * Interface through which a long task shows, and later hides, its progress label.
 */
package com.lorsalor.gallerycast;

/**
 * Progress of a long task: showProgress shows a label with a block count (0 is indeterminate),
 * hideProgress hides it.
 */
public interface RenderListener {
    void showProgress(int labelId, int blockCount);

    void hideProgress();
}
