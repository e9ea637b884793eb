/*
 * Declares a slot that exposes its source MediaFile and accepts an ImageJob callback.
 */
package com.lorsalor.widget;

import com.lorsalor.j.image.MediaFile;

public interface ImageSlot {
    public void setCallback(ImageJob callback);

    public MediaFile getSource();
}
