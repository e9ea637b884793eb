/*
 * Shared steps for the casting tests: start prepares and launches the app and waits for its media
 * server, selector and disconnectDialog click the cast menu item and wait for their fragment by
 * tag, and connect combines them by finding a device's row and clicking it. Every lookup goes by
 * exact device name, which uniqueName keeps distinct across tests and runs.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.lorsalor.source.current.CurrentSource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The casting tests' part of the host: starts the app with its media server, names devices, and
 * reaches a renderer through the cast menu item and the device selector, as a user does.
 */
final class CastHost {
    private CastHost() {
    }

    static ActivityController<MainActivity> start() throws InterruptedException {
        Host.prepare(RuntimeEnvironment.getApplication());
        final ActivityController<MainActivity> controller = Host.launch();
        final ServerFragment server = ServerFragment.forActivity(controller.get());
        // start returns only once the server exists, so media can be served as soon as a device
        // connects.
        assertTrue("media server", Host.await(() -> server.getServer() != null, 10000));
        return controller;
    }

    /** A device name that no other test, nor another test run, on the loopback "network" uses. */
    static String uniqueName(String prefix) {
        // The process id keeps concurrent runs apart and nanoTime keeps calls within one run
        // apart, e.g. "Living Room 4242-1a2b3c".
        return prefix + " " + ProcessHandle.current().pid() + "-" + Long.toHexString(System.nanoTime());
    }

    /** Opens the device selector from the cast menu item. */
    static ListView selector(MainActivity activity) throws InterruptedException {
        // The same menu item opens either this selector or the disconnect dialog, depending on
        // whether a device is connected.
        shadowOf(activity).clickMenuItem(R.Id.menuRemote);
        assertTrue("selector", Host.await(() -> activity.getFragmentManager().findFragmentByTag("remoteDisplay") != null, 2000));
        return ((DeviceSelectorDialog) activity.getFragmentManager().findFragmentByTag("remoteDisplay"))
                .getDialog().findViewById(R.Id.deviceList);
    }

    /** Opens the disconnect dialog from the cast menu item, as it is while a device is connected. */
    static DisconnectDialog disconnectDialog(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.Id.menuRemote);
        assertTrue("disconnect dialog", Host.await(() -> activity.getFragmentManager().findFragmentByTag(DisconnectDialog.TAG) != null, 2000));
        return (DisconnectDialog) activity.getFragmentManager().findFragmentByTag(DisconnectDialog.TAG);
    }

    /** The row of the named device, or -1 when the list doesn't show it. */
    static int row(ListView list, String name) {
        // A linear search by exact device name; the first matching row wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MediaProvider) list.getAdapter().getItem(i)).getDeviceName())) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the named device in the selector and waits for the connection, which it returns. */
    static MediaStream connect(MainActivity activity, String name) throws InterruptedException {
        final ListView list = selector(activity);
        // Also waits for the row to have a child view, because the click passes that child and a
        // row not yet laid out would have none.
        assertTrue("listed", Host.await(() -> row(list, name) >= 0 && list.getChildCount() > row(list, name), 20000));
        final int row = row(list, name);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        assertTrue("connected", Host.await(() -> CurrentSource.getCurrentSource() != null, 15000));
        return CurrentSource.getCurrentSource();
    }
}
