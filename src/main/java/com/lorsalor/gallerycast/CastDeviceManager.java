package com.lorsalor.gallerycast;

import android.app.Application;
import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.lorsalor.airplay.AirPlayDevice;
import com.lorsalor.airplay.SocketTask;
import com.lorsalor.cast.CastRoute;
import com.lorsalor.upnp.UpnpDeviceAdapter;
import com.lorsalor.upnp.device.DeviceInfo;
import com.lorsalor.upnp.device.DeviceInfoManager;
import com.lorsalor.upnp.device.MediaRendererInfo;
import com.lorsalor.util.NetworkAddresses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Tracks UPnP renderers, AirPlay services and cast routes in one list and passes each add or
 * remove on to the DeviceListeners.
 */
public class CastDeviceManager implements DeviceInfoManager.DeviceListener, javax.jmdns.ServiceListener {
    private static ThreadPoolExecutor executor;

    /**
     * One shared worker for all instances. Its single thread exits after one idle minute, and
     * queued tasks run one at a time.
     */
    private static synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue());
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    public interface DeviceListener {

        void onProviderAdded(MediaProvider mediaProvider);

        void onProviderRemoved(MediaProvider mediaProvider);
    }

    private final ArrayList<MediaProvider> devices = new ArrayList<>();

    /**
     * Locked while copied for notification
     */
    private final ArrayList<DeviceListener> listeners = new ArrayList<>();

    private final DeviceInfoManager registry;
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private SocketTask discoverer;
    private final Context context;

    public CastDeviceManager(DeviceInfoManager registry, Application context) {
        this.registry = registry;
        this.context = context;
        router = MediaRouter.getInstance(context);
        selector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent
                .categoryForCast(context.getResources().getString(R.String.app_id))).build();
    }

    /**
     * When clearCache is true, the list is emptied before searching, but listeners get no remove
     * callbacks for the dropped entries.
     */
    public void start(final boolean clearCache) throws IOException {
        if (clearCache) {
            // Clear list for fresh search
            synchronized (devices) {
                devices.clear();
            }
        }
        registry.search(clearCache, null);
        // Only one discovery task runs at a time. removeListener closes it and sets the field to
        // null, so a later start creates a new one.
        if (discoverer == null) {
            discoverer = new SocketTask(NetworkAddresses.getWifiIpv4Address(context),
                    "_airplay._tcp.local.", this);
            getExecutor().execute(discoverer);
        }
        router.removeCallback(routeCallback);
        router.addCallback(selector, routeCallback, 1);
        // Routes the router already knows are passed through the add callback so they appear
        // without waiting for new events.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            routeCallback.onRouteAdded(router, route);
        }
    }

    @Override
    public void onDeviceAdded(DeviceInfo di) {
        if (!(di instanceof MediaRendererInfo)) {
            return;
        }
        // An announcement for an id that is already listed is ignored, so repeated adds never
        // create duplicates.
        MediaProvider provider = findDevice(di.UDN);
        if (provider == null) {
            addDevice(new UpnpDeviceAdapter((MediaRendererInfo)di, R.Drawable.ic_action_tv));
        }
    }

    /**
     * Returns the first provider whose getDeviceId() equals id, or null if none does. id must be
     * non-null.
     */
    private synchronized MediaProvider findDevice(String id) {
        for (MediaProvider provider : devices) {
            if (id.equals(provider.getDeviceId())) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Listeners are copied under their lock and then called without it, so a callback can add or
     * remove listeners without deadlock or ConcurrentModificationException. Callbacks run on the
     * caller's thread.
     */
    private void addDevice(final MediaProvider provider) {
        synchronized (this) {
            devices.add(provider);
        }
        final ArrayList<DeviceListener> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }
        for (DeviceListener listener : list) {
            listener.onProviderAdded(provider);
        }
    }

    @Override
    public void onDeviceRemoved(DeviceInfo info) {
        String id = info.UDN;
        // findDevice dereferences id, so a missing UDN is skipped here.
        if (id != null) {
            MediaProvider provider = findDevice(id);
            if (provider != null) {
                removeDevice(provider);
            }
        }
    }

    private void removeDevice(final MediaProvider provider) {
        synchronized (this) {
            devices.remove(provider);
        }
        final ArrayList<DeviceListener> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }
        for (DeviceListener deviceListener : list) {
            deviceListener.onProviderRemoved(provider);
        }
    }

    /**
     * Duplicates are ignored. Only the first listener registers this with the registry, so the
     * registry holds at most one registration from here.
     */
    public void addListener(DeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (listeners.size() == 1) {
                registry.addListener(this);
            }
        }
    }

    /**
     * Runs whenever the list is empty after removal, even if it was already empty. The route
     * callback is removed too, and start adds it again. discoverer is cleared before close so
     * start can build a new task even if close throws.
     */
    public void removeListener(DeviceListener deviceListener) {
        listeners.remove(deviceListener);
        if (listeners.isEmpty()) {
            registry.removeListener(this);
            router.removeCallback(routeCallback);
            SocketTask task = discoverer;
            if (task != null) {
                discoverer = null;
                try {
                    task.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // region service discovery callbacks
    @Override
    public synchronized void serviceAdded(javax.jmdns.ServiceEvent event) {
        javax.jmdns.ServiceInfo desc = event.getDNS().getServiceInfo(event.getType(), event.getName());
        // Only resolved descriptors with an address become devices; the first is the device's id.
        if (desc != null && desc.getURLs().length > 0) {
            addDevice(new AirPlayDevice(desc));
        }
    }

    @Override
    public void serviceRemoved(javax.jmdns.ServiceEvent event) {
        javax.jmdns.ServiceInfo desc = event.getInfo();
        if (desc.getURLs() != null) {
            // ArrayList.remove matches by equals, which AirPlayDevice bases on the service name.
            removeDevice(new AirPlayDevice(desc));
        }
    }

    @Override
    public void serviceResolved(javax.jmdns.ServiceEvent event) {
        // Don't care.
    }
    // endregion

    // region mediarouter support for google cast
    private final MediaRouter.Callback routeCallback =
            new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                }

                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                    // Routes where isDefault() is true are skipped. Only routes whose CastDevice
                    // passes hasCapability(1) are added.
                    if (!route.isDefault()) {
                        CastRoute castRoute = new CastRoute(route);
                        CastDevice device = castRoute.getCastDevice();
                        if (device != null && device.hasCapability(1)) {
                            addDevice(castRoute);
                        }
                    }
                }

                @Override
                public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                    // A route skipped on add has no provider, so the listeners hear nothing.
                    final MediaProvider provider = findDevice(route.getId());
                    if (provider != null) {
                        removeDevice(provider);
                    }
                }

                @Override
                public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                    // A changed route is removed and then re-added, so the provider reflects the
                    // route's current state and is dropped if it no longer qualifies.
                    onRouteRemoved(router, route);
                    onRouteAdded(router, route);
                }
            };
    // endregion
}
