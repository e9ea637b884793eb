/*
 * Stands in for the device around MainActivity under Robolectric: prepare grants storage access,
 * reports Wi-Fi at the loopback address and binds a real NioSocketServerService, launch records
 * and sets up each activity, and finish tears down everything both lists hold. The two static
 * lists are the state shared between these calls, so a test calls prepare before launching and
 * finish afterwards, typically from an @After method. Every wait goes through await, which idles
 * the main looper between polls so posted callbacks reach the UI while the test thread blocks.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.testing.MediaFiles;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the phone's part for the app under Robolectric: storage permission, Wi-Fi on 127.0.0.1,
 * binding NioSocketServerService for real, and closing the app and its server after a test; and
 * the tests' common steps: camera photos in storage, a screen shown with its list.
 */
public final class Host {
    /**
     * Every controller passed to launch, in launch order, so finish can close each one; finish
     * empties it.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /**
     * One entry per prepare call; finish destroys these only after the activities and the command
     * thread are gone.
     */
    private static final List<ServiceController<NioSocketServerService>> services = new ArrayList<>();

    private Host() {
    }

    /**
     * Starts MainActivity; finish closes it.
     */
    public static ActivityController<MainActivity> launch(ActivityController<MainActivity> controller) {
        // Added before setup runs, so a controller whose setup throws is still closed by finish.
        launched.add(controller);
        return controller.setup();
    }

    public static ActivityController<MainActivity> launch() {
        return launch(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * Shows the tab (0 photos, 1 videos) and waits until its screen lists count items and the
     * scan's progress is gone; returns the activity.
     */
    public static MainActivity show(MainActivity activity, int tab, int count) throws InterruptedException {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(tab));
        // All three parts must hold in the same poll: an adapter exists, it has exactly count
        // items, and the progress frame is GONE. A tab listing more or fewer items fails after the
        // 20-second limit, because the assert turns await's false into a test failure.
        assertTrue("listed", await(() -> FileBrowserFragment.forActivity(activity).getWidget().getAdapter() != null
                && FileBrowserFragment.forActivity(activity).getWidget().getAdapter().getCount() == count
                && activity.findViewById(R.Id.mainProgressFrame).getVisibility() == View.GONE, 20000));
        return activity;
    }

    /**
     * Closes the activities the test launched and ends a cast session left open, as leaving them
     * would leave their listeners registered with the process-wide current source and devices;
     * waits for the command thread to end with the session, then stops the media server.
     */
    public static void finish() throws InterruptedException {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        launched.clear();
        // The source is cleared after the activities close and before the thread wait, since that
        // wait can only end once the session is gone.
        CurrentSource.setCurrentSource(null);
        // The result is ignored, so if a thread by that name outlives the 10 seconds, teardown
        // still goes on to stop the server.
        awaitNoThread("RemoteCommandExecutor", 10000);
        for (ServiceController<NioSocketServerService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    public static void prepare(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWifi(app, true);
        final Intent bind = new Intent(app, NioSocketServerService.class);
        // Only create is driven here; the binder comes from calling onBind directly below.
        final ServiceController<NioSocketServerService> service = Robolectric.buildService(NioSocketServerService.class, bind).create();
        services.add(service);
        // Any bindService with an equal intent connects to this same instance, so the app and
        // finish act on one service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, NioSocketServerService.class), service.get().onBind(bind));
    }

    /**
     * Three camera photos in DCIM, p0.jpg to p2.jpg (300 x 200, upright), taken on the first to
     * the third of May 2024; returns DCIM.
     */
    public static File cameraPhotos() throws IOException {
        final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        for (int i = 0; i < 3; i++) {
            MediaFiles.cameraJpeg(new File(dcim, "p" + i + ".jpg"), 300, 200, i, 1, "2024:05:0" + (i + 1) + " 10:00:00");
        }
        return dcim;
    }

    public static void setWifi(Application app, boolean on) {
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        // The address is loopback whether on is true or false; only the enabled flag and the
        // network states follow on.
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Runs the main looper until the condition holds or the time runs out.
     */
    /** Waits until no thread has the name; false if one still does after the time. */
    public static boolean awaitNoThread(String name, long millis) throws InterruptedException {
        return await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals(name)), millis);
    }

    public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before the first check lets pending callbacks run, so a condition they make
            // true passes without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is tested only after a failed check, so the condition always gets at
            // least one try, even when millis is zero.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
