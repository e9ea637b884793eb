package com.lorsalor.gallerycast;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;

/**
 * A renderer that can be connected. getId is its display name, getTitle its model and getMimeType
 * its unique id. deleteItem runs before connecting and renameItem after it.
 */
public interface MediaProvider {
    /**
     * Receives a device icon. Calls arrive off the UI thread.
     */
    interface ThumbnailCallback {
        void onThumbnailLoaded(Drawable drawable, String id);

        void onThumbnailError(IOException e);

        View getView2();
    }

    String getId();

    String getTitle();

    String getMimeType();

    boolean isAvailable();

    void deleteItem(ServerFragment server) throws IOException;

    MediaStream openStream(ServerFragment server) throws IOException;

    void renameItem(ServerFragment server) throws IOException;

    void loadThumbnail(int size, ThumbnailCallback callback);
}
