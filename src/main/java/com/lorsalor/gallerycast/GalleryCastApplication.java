/*
 * Application-wide owner of a UPnP DeviceInfoManager and the CastDeviceManager built on it. Both
 * are created lazily under the application's lock and dropped together on low memory. It also acts
 * as the IoErrorListener, showing IO errors as toasts on the main thread.
 */
package com.lorsalor.gallerycast;

import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorsalor.j.image.ThumbnailConfig;
import com.lorsalor.upnp.device.DeviceInfoManager;
import com.lorsalor.util.NetworkAddresses;
import com.lorsalor.util.ViewUtils;
import com.lorsalor.widget.FragmentAdder;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

/**
 * Application holding the UPnP server and the CastDeviceManager built on it.
 */
public class GalleryCastApplication extends Application implements IoErrorListener{
    private DeviceInfoManager upnpServer;
    private CastDeviceManager castController;
    /**
     * Created in onCreate on the main thread, so anything posted to it runs there.
     */
    private Handler mainHandler;

    private final FragmentAdder fragmentAdder = new FragmentAdder();

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler();
        ThumbnailConfig.init(this);
    }

    public synchronized DeviceInfoManager getUpnpServer() throws IOException {
        if(upnpServer == null) {
            // Kept only once started, so a failed start is tried again by the next call
            final DeviceInfoManager server = new DeviceInfoManager();
            // Loopback is always served; the WiFi address is added only when one is found, and
            // otherwise a toast and a warning log are shown.
            final Inet4Address wifiAddress = NetworkAddresses.getWifiAddressOfType(this, Inet4Address.class);
            List<Inet4Address> addresses = new ArrayList<Inet4Address>(2);
            addresses.add((Inet4Address)  Inet4Address.getByAddress(new byte[]{127, 0, 0, 1}));
           if(wifiAddress == null) {
               Toast.makeText(this, R.String.remoteRequiresWifi, Toast.LENGTH_LONG).show();
               Log.w("GalleryCast", "No WiFi Address Found");
           }else{
               addresses.add(wifiAddress);
           }
            server.start("urn:schemas-upnp-org:device:MediaRenderer:1",
                    addresses.toArray(new Inet4Address[addresses.size()]));
            upnpServer = server;
        }
        return upnpServer;
    }

    public synchronized CastDeviceManager getCastController() throws IOException {
        // The nested call to the synchronized getUpnpServer reenters the same lock; if the server
        // cannot start, its IOException propagates and no controller is kept.
        if(castController == null) castController = new CastDeviceManager(getUpnpServer(), this);
        return castController;
    }

    @Override
    public synchronized void onLowMemory() {
        super.onLowMemory();
        // Stopping and clearing it, and the controller built on it, makes the next getUpnpServer
        // call build and start a new server, and the next getCastController a controller on it.
        if(upnpServer != null) {
            upnpServer.stop();
            upnpServer = null;
            castController = null;
        }
    }

    public FragmentAdder getFragmentAdder() {
        return fragmentAdder;
    }

    @Override
    public void onError(IOException ioException) {
        // Toasts need the main thread; calls from other threads are reposted there through
        // ErrorPoster, which calls this method again.
        if (ViewUtils.isOnMainThread()) {
            final Throwable cause = ioException.getCause();
            final String m1 = ioException.getMessage();
            // The text is the exception's message, or "" when it is null, then ": " and the
            // cause's message; e.g. "Read failed" with cause "timeout" gives "Read failed:
            // timeout".
            StringBuilder toastMessage = new StringBuilder(m1 == null ? "" : m1);
            if (cause != null) {
                toastMessage.append(": ");
                toastMessage.append(cause.getMessage());
            }
            Toast.makeText(this, toastMessage.toString(), Toast.LENGTH_LONG ).show();
        }else
        {
            mainHandler.post(new ErrorPoster(ioException, this));
        }
    }

    private class ErrorPoster implements Runnable {
        private final IOException error;
        private final IoErrorListener listener;

        private ErrorPoster(IOException error, IoErrorListener listener) {
            this.error = error;
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onError(error);
        }
    }
}
