/*
 * Describes a device that can be cast to: its name, model, id and availability, an icon delivered
 * through ThumbnailCallback, and a connection made in three steps. beforeConnect, openStream and
 * afterConnect each receive the ServerFragment that owns the local media server.
 */
package com.lorsalor.gallerycast;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;

/**
 * A renderer that can be connected. beforeConnect runs before connecting and afterConnect after it.
 */
public interface MediaProvider {
    /**
     * Receives a device icon. Calls arrive off the UI thread.
     */
    interface ThumbnailCallback {
        void onThumbnailLoaded(Drawable drawable, String id);

        void onThumbnailError(IOException e);

        View getView();
    }

    String getDeviceName();

    String getModel();

    String getDeviceId();

    boolean isAvailable();

    void beforeConnect(ServerFragment server) throws IOException;

    MediaStream openStream(ServerFragment server) throws IOException;

    void afterConnect(ServerFragment server) throws IOException;

    void loadThumbnail(int size, ThumbnailCallback callback);
}
