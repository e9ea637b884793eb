/*
 * Represents one media-router route to a cast receiver as a MediaProvider. openStream creates a
 * CastPlayer, starts its connection and blocks on the player's monitor until the connection
 * callbacks notify or 12 seconds pass, then returns the player only if its client is connected.
 * loadThumbnail fetches the receiver's icon on one shared background thread, keeps the decoded
 * result in icon and caches the raw bytes as a file in the app cache directory. An empty cache
 * file marks a receiver whose icon request got a non-OK answer.
 */
package com.lorsalor.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;
import com.lorsalor.gallerycast.MediaProvider;
import com.lorsalor.gallerycast.MediaStream;
import com.lorsalor.gallerycast.R;
import com.lorsalor.gallerycast.ServerFragment;
import com.lorsalor.http.client.HttpConnection;
import com.lorsalor.util.NetworkAddresses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CastRoute implements MediaProvider
{

    private final MediaRouter.RouteInfo route;
    /**
     * Callback that will receive the icon of a load in progress; null when no load is running.
     */
    private ThumbnailCallback callback;
    /**
     * Decoded receiver icon; once set, loadThumbnail hands it out directly.
     */
    private Drawable icon;

    /**
     * Shared by all routes and created on first use.
     */
    private static ThreadPoolExecutor executor;


    private static synchronized ThreadPoolExecutor getExecutor()
    {
        if (executor == null)
        {
            // One thread with an unbounded queue, so icon loads run one at a time in submission
            // order. With core timeout allowed, the thread ends after a minute without work.
            executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue
                    <Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * The route id also serves as the device id and as the base of the icon cache file name.
     */
    public static String idOf(final MediaRouter.RouteInfo route)
    {
        return route.getId();
    }

    public CastRoute(final MediaRouter.RouteInfo route)
    {
        this.route = route;
    }

    @Override
    public String getDeviceName()
    {
        return route.getName();
    }

    @Override
    public String getModel()
    {
        return route.getDescription();
    }

    @Override
    public String getDeviceId()
    {
        return idOf(route);
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public MediaStream openStream(final ServerFragment serverFragment) throws IOException
    {
        // The Wi-Fi IPv4 address is the one placed in the content URIs the receiver will fetch.
        final CastPlayer player =
                new CastPlayer(this, serverFragment,
                        NetworkAddresses.getWifiIpv4Address(serverFragment.getActivity()));
        // connect is called while holding the player's monitor. The connection callbacks
        // synchronize on the same object to notify, so they cannot run their notify before wait
        // has released the monitor, and the wake-up is not missed.
        synchronized (player)
        {
            player.connect();
            try
            {
                // A timeout returns normally, so the outcome is decided only by isConnected below;
                // an interrupt becomes an IOException.
                player.wait(12000);
            }
            catch (InterruptedException e)
            {
                throw new IOException("Timed out waiting for connect");
            }
        }
        // A failed connection or launch goes through onSessionLost, whose release disconnects a
        // connected client, so both end here with an IOException.
        if (player.isConnected())
        {
            return player;
        }
        throw new IOException("Connection failed");
    }

    @Override
    public void loadThumbnail(final int size, final ThumbnailCallback thumbnailCallback)
    {
        // Once decoded, the icon is returned directly. While a load is in progress, later calls
        // only replace callback, and setIcon delivers to the most recent one. A receiver without
        // an icon, or a load that ends without one, leaves callback null, so each later call
        // gets the default icon.
        if (icon == null)
        {
            if (callback == null)
            {
                final CastDevice castDevice = getCastDevice();
                if (castDevice != null)
                {
                    final WebImage image = castDevice.getIcon(size, size);
                    if (image != null)
                    {
                        callback = thumbnailCallback;
                        getExecutor().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The cache file is named after the device id with each colon
                                    // replaced by an underscore, e.g. id a:b:c becomes a_b_c.png.
                                    final Context context = thumbnailCallback.getView().getContext();
                                    final File file =
                                            new File(context.getCacheDir(),
                                                    getDeviceId().replace(':', '_') + ".png");
                                    // A non-empty file is decoded instead of downloading. An empty
                                    // file records an earlier non-OK answer; it skips the download
                                    // and falls through to the default icon.
                                    if (file.exists())
                                    {
                                        if (file.length() > 0)
                                        {
                                            final FileInputStream fis = new FileInputStream(file);
                                            final byte[] bytes = new byte[(int) file.length()];
                                            fis.read(bytes);
                                            fis.close();
                                            setIcon(bytes);
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        final Uri uri = image.getUrl();
                                        final HttpURLConnection connection = (HttpURLConnection) new URL
                                                (uri.toString())
                                                .openConnection();
                                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                                        {
                                            // getContentLength is -1 when the response gives no
                                            // length; then, as with 0, no icon is set and nothing
                                            // is cached, so a later call downloads again.
                                            final int size = connection.getContentLength();
                                            if (size > 0)
                                            {
                                                final byte[] bytes = new byte[size];
                                                HttpConnection.readFully(connection
                                                        .getInputStream(), bytes);
                                                setIcon(bytes);
                                                saveToCache(file, bytes);
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            // An empty file records the non-OK answer, so later
                                            // loads for this receiver skip the network while the
                                            // file exists.
                                            saveToCache(file, new byte[0]);
                                        }
                                    }
                                }
                                catch (IOException e)
                                {
                                }
                                // Reached on every path that did not decode an icon, including IO
                                // errors; the most recent callback gets the default icon.
                                applyDefaultIcon(callback);
                                // Cleared so that a later loadThumbnail starts a new attempt,
                                // since icon is still null on this path.
                                callback = null;
                            }

                            private void saveToCache(final File file, final byte[] bytes)
                            {
                                try
                                {
                                    final FileOutputStream fos = new FileOutputStream(file);
                                    fos.write(bytes);
                                    fos.close();
                                }
                                catch (IOException e)
                                {
                                    //Ignore
                                }
                            }
                        });
                    }
                }
                // Runs whether or not a load was queued, so the caller also gets the default icon,
                // and if the load succeeds, the decoded one through setIcon.
                applyDefaultIcon(thumbnailCallback);
            }
            else
            {
                callback = thumbnailCallback;
            }
        }
        else
        {
            thumbnailCallback.onThumbnailLoaded(icon, getDeviceId());
        }
    }

    /**
     * Decodes with RGB_565, two bytes per pixel and no alpha, builds the drawable with the
     * resources of the latest callback's view, stores it in icon and delivers it to that callback
     * on the executor thread.
     */
    private void setIcon(final byte[] bytes)
    {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        icon = new BitmapDrawable(callback.getView().getResources(), bitmap);
        callback.onThumbnailLoaded(icon, getDeviceId());
    }

    private void applyDefaultIcon(final ThumbnailCallback thumbnailCallback)
    {
        thumbnailCallback.onThumbnailLoaded(thumbnailCallback.getView().getResources()
                .getDrawable(R.Drawable.ic_action_tv), getDeviceId());
    }

    @Override
    public void beforeConnect(final ServerFragment serverFragment)
    {
    }

    @Override
    public void afterConnect(final ServerFragment serverFragment)
    {
    }

    public CastDevice getCastDevice()
    {
        // May return null, which loadThumbnail treats as a receiver without an icon.
        return CastDevice.getFromBundle(route.getExtras());
    }
}
