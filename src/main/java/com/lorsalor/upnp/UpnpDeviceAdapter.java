/*
 * Presents one discovered media renderer as a MediaProvider so it can be listed and connected to.
 * Name, id and availability are read straight from the renderer info, and openStream hands the
 * device to UpnpPlayer.create. beforeConnect and afterConnect add and remove one shared no-op
 * listener on the UPnP device manager. Thumbnails come from the device's icon list: the icon URL
 * is resolved against the device base URL and served from a small cache of raw bytes when present.
 * Otherwise it is fetched with an asynchronous GET queued on SelectorThread, with this adapter as
 * the connection listener and the thumbnail callback carried as the connection attachment.
 */
package com.lorsalor.upnp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorsalor.gallerycast.MediaProvider;
import com.lorsalor.gallerycast.MediaStream;
import com.lorsalor.gallerycast.ServerFragment;
import com.lorsalor.http.SelectorThread;
import com.lorsalor.upnp.device.DeviceInfo;
import com.lorsalor.upnp.device.DeviceInfoManager;
import com.lorsalor.upnp.device.MediaRendererInfo;
import com.lorsalor.http.client.async.AsyncHttpConnection;
import com.lorsalor.http.client.async.ConnectionListener;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UpnpDeviceAdapter implements MediaProvider,
        ConnectionListener {

    /**
     * Keyed by the absolute icon URL and holding undecoded bytes; with LruCache's default sizeOf
     * of 1 per entry, at most 10 icons are kept before the least recently used one is evicted.
     */
    private final android.support.v4.util.LruCache<java.net.URL, byte[]> iconCache = new android.support.v4.util.LruCache<>(
            10);

    private final MediaRendererInfo device;

    private final int defaultIconRes;

    public UpnpDeviceAdapter(final MediaRendererInfo device, final int defaultIconRes) {
        this.device = device;
        this.defaultIconRes = defaultIconRes;
    }

    @Override
    public String getDeviceName() {
        return device.getFriendlierName();
    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return device.isValidRenderer();
    }

    @Override
    public String getDeviceId() {
        return device.UDN;
    }

    /**
     * One listener shared by all adapters: beforeConnect adds it and afterConnect removes it.
     */
    private static final DeviceInfoManager.DeviceListener EMPTY_LISTENER = new DeviceInfoManager.DeviceListener() {
        @Override
        public void onDeviceRemoved(final DeviceInfo device) { }

        @Override
        public void onDeviceAdded(final DeviceInfo device) { }
    };

    /**
     * Registers an empty device listener with the device manager.
     */
    @Override
    public void beforeConnect(final ServerFragment app) throws IOException {
        app.getApp().getUpnpServer().addListener(EMPTY_LISTENER);
    }

    @Override
    public MediaStream openStream(final ServerFragment app)
            throws IOException {
        return UpnpPlayer.create(device, app.getApp(), app.getServer(), app.getApp()
                .getUpnpServer());
    }

    @Override
    public void afterConnect(final ServerFragment app) throws IOException {
        app.getApp().getUpnpServer().removeListener(EMPTY_LISTENER);
    }

    @Override
    public void loadThumbnail(final int size, final ThumbnailCallback callback) {
        // A null URL means the device offers no icon for this size, so the default drawable
        // resource is delivered at once.
        final String url = device.getIconUrl(size);

        if (url == null) {
            callback.onThumbnailLoaded(
                    callback.getView().getContext().getResources()
                            .getDrawable(defaultIconRes), device.UDN);
        } else {
            try {
                // The two-argument URL constructor resolves a relative icon path against the
                // device base URL; an absolute icon URL replaces the base entirely.
                final URL iconUrl = new URL(device.url, url);
                final byte[] icon = iconCache.get(iconUrl);
                if (icon == null) {
                    // The callback rides along as the attachment because this adapter serves every
                    // request; onComplete and onError read it back to know which view to update.
                    final AsyncHttpConnection connection = new AsyncHttpConnection(
                            iconUrl, this, callback);
                    connection.setMethod("GET");
                    // Nothing is delivered here; the callback is called later from onComplete or
                    // onError.
                    SelectorThread.getInstance().enqueue(connection);
                } else {
                    showIcon(callback, icon);
                }
            } catch (final MalformedURLException e) {
                // Only logged: the callback is not called, so the view keeps whatever it showed
                // before.
                Log.w(ServerNames.serverName, "UpnpDeviceAdapter.getView() "
                        + url, e);
            }
        }
    }

    @Override
    public void onComplete(final AsyncHttpConnection connection) {
        final byte[] icon = connection.getBodyArray();
        // The bytes are cached before decoding, so an icon that fails to decode stays cached and
        // later loads give a null drawable without a new request.
        iconCache.put(connection.getUrl(), icon);

        showIcon((ThumbnailCallback) connection.getAttachment(), icon);
    }

    /**
     * Decodes the icon and passes it to the callback.
     */
    private void showIcon(final ThumbnailCallback callback, final byte[] icon) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four and drops alpha, halving thumbnail
        // memory.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap decoded = BitmapFactory.decodeByteArray(icon, 0,
                icon.length, opts);

        // decodeByteArray returns null for bytes it cannot decode; the callback then gets a null
        // drawable rather than an error.
        final Drawable image = decoded == null ? null
                : new BitmapDrawable(callback.getView()
                        .getResources(), decoded);
        callback.onThumbnailLoaded(image, device.UDN);
    }

    /**
     * Nothing is cached on failure, so the next loadThumbnail for this icon sends the request
     * again.
     */
    @Override
    public void onError(final AsyncHttpConnection connection, final IOException ioe) {
        ((ThumbnailCallback)connection.getAttachment()).onThumbnailError(ioe);
    }

}
