/*
 * Bound service that owns an NioSocketServer. Binding creates the server and queues it on the
 * shared SelectorThread, and the server's listener callbacks drive the rest. onStart keeps the
 * server, moves the service to the foreground with a notification and broadcasts
 * socketServerStarted. onFailure and onStop stop the service and broadcast socketServerStartFailed
 * or socketServerStopped through a LocalBroadcastManager.
 */
package com.lorsalor.gallerycast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lorsalor.http.NioSocketServer;
import com.lorsalor.http.SelectorThread;
import com.lorsalor.http.ServerListener;
import com.lorsalor.http.response.FileChannelResponse;
import com.lorsalor.util.DebugLog;
import com.lorsalor.util.NetworkAddresses;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.logging.Level;

/**
 * Service that runs the NIO socket server in the foreground and broadcasts its state.
 */
public class NioSocketServerService extends Service implements ServerListener {
    private final LocalBinder binder = new LocalBinder();

    /**
     * Created once, on Android O and later, the first time the server starts.
     */
    private NotificationChannel channel;
    /**
     * Set only by the onStart callback and cleared by onStop, so it stays null between binding and
     * a successful start.
     */
    private NioSocketServer server;
    private LocalBroadcastManager broadcastManager;
    private IOException startError;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (server == null) {
            // The port comes from the "port" extra and defaults to 0.
            final int port = intent.getIntExtra("port", 0);
            final Inet4Address localAddress = NetworkAddresses.getLoopbackAddress();
            Inet4Address wifiAddress = NetworkAddresses.getWifiIpv4Address(this);
            // Loopback, plus the WiFi address when one is found, becomes the address list handed
            // to the server.
            final InetAddress[] whiteList;
            if (wifiAddress == null) {
                whiteList = new InetAddress[]{localAddress};
            } else {
                whiteList = new InetAddress[]{wifiAddress, localAddress};
            }
            // Allowed origins are set globally on FileChannelResponse before the server is built.
            FileChannelResponse.setAllowedOrigins(new String[]{"https://www.gstatic.com"});
            NioSocketServer server = new NioSocketServer(port, whiteList);
            server.setListener(this);
            // The server starts on the selector thread, and the outcome comes back through the
            // listener set above.
            SelectorThread.getInstance().enqueue(server);
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            // Only a started server is shut down here.
            server.shutdown();
        }
    }

    @Override
    public void onFailure(IOException e, NioSocketServer server) {
        DebugLog.logEncodedMessages(Level.INFO, DebugLog.SERVER_FAILURE, e.toString());
        // The error is kept in startError, and the failure broadcast carries the exception message
        // under "errorMessage".
        startError = e;
        stopSelf();
        final Intent intent = new Intent("socketServerStartFailed");
        intent.putExtra("errorMessage", e.getMessage());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStart(NioSocketServer server) {
        this.server = server;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before buildNotification uses its "webServer" id on O and
            // later; it is created once, with low importance and hidden from the lock screen.
            if (channel == null) {
                channel = new NotificationChannel("webServer", getString(R.String.webServerNotification),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
        }
        startForeground(1, buildNotification());
        broadcastManager.sendBroadcast(new Intent("socketServerStarted"));
    }

    @Override
    public void onStop(NioSocketServer server) {
        // Cleared before broadcasting, so receivers that call getServer see null.
        this.server = null;
        broadcastManager.sendBroadcast(new Intent("socketServerStopped"));

        stopSelf();
    }

    private Notification buildNotification() {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "webServer");
        } else {
            builder = new Notification.Builder(this);
        }
        // Private visibility hides the notification's content on secure lock screens from Lollipop
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }
        builder.setContentIntent(buildContentIntent(this))
                .setContentTitle(getString(R.String.app_name))
                .setContentText(getString(R.String.webServerNotification))
                .setSmallIcon(R.Drawable.ic_cast_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon));
        // Builder.build is available from Jelly Bean; older releases use getNotification.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
    }

    public NioSocketServer getServer() {
        return server;
    }

    /**
     * Tapping the notification opens the app's launch activity. The intent is immutable, as
     * Android 12 and later require.
     */
    public static PendingIntent buildContentIntent(Context context) {
        return PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        NioSocketServerService getService() {
            return NioSocketServerService.this;
        }
    }
}
