package com.lorsalor.gallerycast;

/**
 * Progress of a long task: onSizeChanged2 shows a label with a block count (0 is indeterminate),
 * onRenderReady hides it.
 */
public interface RenderListener {
    void onSizeChanged2(int labelId, int blockCount);

    void onRenderReady();
}
