/*
 * A MenuActionHandler that does nothing. Menu and stream-binding calls are ignored, and createTask
 * returns the NO_OP runnable instead of null.
 */
package com.lorsalor.gallerycast;

import android.view.MenuItem;
import android.view.View;

import com.lorsalor.j.image.MediaFile;

public class NoOpCallbacks implements MenuActionHandler {
    @Override
    public void handleMenuItem(View v, PhotoPreviewWidget widget, MenuItem item, int flags) {

    }

    @Override
    public void bindStream(MediaFile media, BaseGalleryFragment fragment, PhotoPreviewWidget widget) {

    }

    @Override
    public Runnable createTask(int position, VideoFragment videoFragment) {
        return NO_OP;
    }
}
