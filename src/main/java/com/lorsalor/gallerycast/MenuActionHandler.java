/*
 * Lets screens hand casting work to one implementation: updating the cast menu item, sending a
 * media file to be cast, and building the task that seeks a video. NO_OP is a Runnable that does
 * nothing.
 */
package com.lorsalor.gallerycast;

import android.view.MenuItem;
import android.view.View;

import com.lorsalor.j.image.MediaFile;

/**
 * What the screens hand to casting: the cast menu item, a media file to play and the seek display.
 */
public interface MenuActionHandler {
    Runnable NO_OP = new Runnable() {
        @Override
        public void run() {
        }
    };

    void handleMenuItem(View view, PhotoPreviewWidget widget, MenuItem remoteItem, int flags);

    void bindStream(MediaFile media, BaseGalleryFragment fragment, PhotoPreviewWidget widget);

    Runnable createTask(int position, VideoFragment fragment);
}
