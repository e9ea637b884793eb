/*
 * Keeps the casting back end alive across activity recreation. This retained, headless fragment
 * binds to NioSocketServerService and listens for its local broadcasts. Once the service's socket
 * server is up, a MediaContentProvider is built around it and "iAmReady" is broadcast; when the
 * service stops or disconnects, that provider is released. The RemoteCommandExecutor is started
 * lazily by startExecutor and is handed a disconnect command on destroy. The executor is guarded
 * by the fragment's lock, and the provider field is volatile for readers on other threads.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorsalor.http.NioSocketServer;

/**
 * Headless, retained fragment that owns the remote side: the command executor that talks to the
 * connected device, and the local media server, run by NioSocketServerService, that devices fetch
 * media from.
 */
public class ServerFragment extends android.support.v4.app.Fragment {
    /**
     * The fragment must be added under this tag, because forActivity finds it only by this tag.
     */
    public static final String TAG = "server";

    /**
     * Set in onAttach; onCreate and onDestroy use it to register, bind and unbind.
     */
    private GalleryCastApplication app;
    private RemoteCommandExecutor executor;
    private NioSocketServerService service;
    /**
     * Null until the socket server is running and again after release. It is volatile so that a
     * read on another thread sees the latest value.
     */
    private volatile MediaContentProvider server;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((NioSocketServerService.LocalBinder) binder).getService();
            // The started broadcast may have come before the binding completed, so readiness is
            // also checked here; once server is set, a second call changes nothing.
            onServerStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // Clearing service first means a later onServerStarted finds no socket server and
            // builds nothing.
            releaseServer();
        }
    };

    private final BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("socketServerStarted".equals(action)) {
                onServerStarted();
            } else if ("socketServerStopped".equals(action)) {
                releaseServer();
            } else {
                Toast.makeText(context, context.getString(R.String.errorStartingServer) + " "
                        + intent.getStringExtra("errorMessage"), Toast.LENGTH_LONG).show();
            }
        }
    };

    public static ServerFragment forActivity(Activity activity) {
        // Returns null when activity is null or no fragment carries TAG; the cast requires a
        // FragmentActivity.
        return activity == null ? null : (ServerFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration, binding and unbinding all use this application context rather than an
        // activity that may be replaced while the fragment is retained.
        app = (GalleryCastApplication) activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the fragment is retained, onCreate and onDestroy run once for the fragment
        // rather than once per activity, so the receiver and binding are set up only once.
        setRetainInstance(true);
        final IntentFilter filter = new IntentFilter("socketServerStarted");
        filter.addAction("socketServerStopped");
        filter.addAction("socketServerStartFailed");
        LocalBroadcastManager.getInstance(app).registerReceiver(serverReceiver, filter);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on the
        // main thread.
        app.bindService(new Intent(app, NioSocketServerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(serverReceiver);
        // Uses the same lock as startExecutor, so a concurrent start cannot run while the executor
        // is being cleared.
        synchronized (this) {
            if (executor != null) {
                // Releases the connected device and ends the executor's thread.
                executor.enqueue(executor.disconnectCommand);
                executor = null;
            }
        }
        releaseServer();
        app.unbindService(connection);
    }

    /**
     * The server object is made once the service's socket server runs, and the screens are told
     * so they can offer casting.
     */
    private void onServerStarted() {
        final NioSocketServer socketServer = service == null ? null : service.getServer();
        final Activity activity = getActivity();
        // Only the first successful call builds a provider. A live activity is needed for
        // FileBrowserFragment.forActivity, so a call while the fragment is detached does nothing.
        if (server == null && socketServer != null && activity != null) {
            server = new MediaContentProvider(socketServer, app.getString(R.String.app_name),
                    FileBrowserFragment.forActivity(activity));
            // Screens listening for "iAmReady" can now offer casting.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("iAmReady"));
        }
    }

    private void releaseServer() {
        // The field is cleared before release, so getServer returns null from then on and a
        // repeated call finds null and does nothing.
        final MediaContentProvider released = server;
        server = null;
        if (released != null) {
            released.release();
        }
    }

    public GalleryCastApplication getApp() {
        return app;
    }

    /**
     * @return the local media server, or null until the service has started it
     */
    public MediaContentProvider getServer() {
        return server;
    }

    /**
     * Starts the command executor on first use; the listener receives its status and errors.
     */
    public synchronized RemoteCommandExecutor startExecutor(RemoteCommandExecutor.CommandListener listener) {
        // The first caller creates and starts the executor. Later calls only swap in the new
        // listener, so one executor serves every screen until onDestroy.
        if (executor == null) {
            executor = new RemoteCommandExecutor(listener);
            executor.start();
        } else {
            executor.setListener(listener);
        }
        return executor;
    }

    /**
     * Does nothing until startExecutor has created an executor.
     */
    public synchronized void setExecutorListener(RemoteCommandExecutor.CommandListener listener) {
        if (executor != null) {
            executor.setListener(listener);
        }
    }
}
