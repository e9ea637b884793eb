/*
 * Registers a service of package com.lorsalor.nmiserver in Robolectric's package manager and
 * creates it. The binder its onBind returns for the folder is wired into the shadow application,
 * so the app's bindService for that action reaches it. The controller is kept in a static so
 * disconnect can destroy it, and each install is paired with a disconnect.
 */
package com.lorsalor.nmiserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorsalor.ipc.NmiManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Does the host's part for the NMI stand-in, which is another app's service: makes its bind action
 * resolvable and connects binding it to the stand-in serving the given folder.
 */
public final class NmiHost {
    /**
     * Set by install and cleared by disconnect; a second install without disconnect replaces it
     * without destroying the first.
     */
    private static ServiceController<NmiService> service;

    private NmiHost() {
    }

    public static void install(Application app, File folder) {
        final ComponentName name = new ComponentName("com.lorsalor.nmiserver", NmiService.class.getName());
        // Both the component and the intent filter are needed so the ACTION intent resolves to
        // this service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(NmiService.ACTION));
        final Intent bind = new Intent(NmiService.ACTION).setComponent(name);
        service = Robolectric.buildService(NmiService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                service.get().onBind(new Intent(bind).putExtra(NmiService.EXTRA_FOLDER, folder.getPath())));
    }

    /** Forgets the connection, which the app keeps in a static, and stops the stand-in. */
    public static void disconnect(Application app) {
        NmiManager.disconnect(app);
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
