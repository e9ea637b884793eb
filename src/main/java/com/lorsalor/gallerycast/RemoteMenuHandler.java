/*
 * Implements MenuActionHandler by reading the connection state from CurrentSource and the server's
 * readiness from the activity's ServerFragment.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.source.current.CurrentSource;

/**
 * The handler casting runs through: the cast menu item shows whether a device is connected and is
 * offered once the local media server runs; a file to cast goes to the screen that plays it.
 */
public class RemoteMenuHandler implements MenuActionHandler {
    @Override
    public void handleMenuItem(View view, PhotoPreviewWidget widget, MenuItem remoteItem, int flags) {
        if (remoteItem != null) {
            // A non-null current source means a device is connected, so the connected icon is
            // shown.
            remoteItem.setIcon(CurrentSource.getCurrentSource() == null
                    ? R.Drawable.ic_cast_white_24dp : R.Drawable.ic_cast_connected_white_24dp);
            // Without a view there is no activity to look the fragment up through, so the item
            // ends up disabled.
            final ServerFragment server = view == null ? null
                    : ServerFragment.forActivity((Activity) view.getContext());
            // Enabled only while the fragment holds a MediaContentProvider, which exists only
            // after the service's socket server has started.
            remoteItem.setEnabled(server != null && server.getServer() != null);
        }
    }

    @Override
    public void bindStream(MediaFile media, BaseGalleryFragment fragment, PhotoPreviewWidget widget) {
        widget.refreshTask();
        fragment.castItem(media);
    }

    @Override
    public Runnable createTask(int position, VideoFragment fragment) {
        // Each call makes a new SeekRunnable bound to this position and fragment.
        return new SeekRunnable(position, fragment);
    }
}
