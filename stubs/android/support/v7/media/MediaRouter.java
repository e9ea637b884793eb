/*
 * Stand-in for the v7 MediaRouter (android.support.v7.media.MediaRouter), its Callback and
 * RouteInfo, with the Cast route provider of Play services folded in: Play services can't be had, so
 * the router itself browses mDNS for Cast receivers ("_googlecast._tcp.local.", through JmDNS, on
 * the Wi-Fi IPv4 address, or on loopback when there is none) once a callback asks for a Cast
 * control category, and keeps browsing for the life of the process.
 * Each resolved receiver becomes a route: id "cast:" + TXT "id" (else the service name), name TXT
 * "fn" (else the service name), description TXT "md" (model), and extras holding a CastDevice with
 * the service's host and port, the capability bits of TXT "ca" (decimal) and the icon of TXT "ic"
 * (an absolute URL, or a path on http://host:port). getRoutes also returns the default route,
 * which is the phone itself and carries no extras. Callbacks run on the main looper.
 */
package android.support.v7.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class MediaRouter {
    private static final String CAST_SERVICE_TYPE = "_googlecast._tcp.local.";
    /** Prefix of the categories CastMediaControlIntent.categoryForCast makes */
    private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static MediaRouter instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, true, null, "");
    /** Discovered routes by mDNS service name */
    private final Map<String, RouteInfo> routes = new LinkedHashMap<>();
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
    private boolean discovering;

    private MediaRouter(Context context) {
        this.context = context;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * This can be called from any thread here, as can getInstance, addCallback and getRoutes; the
     * support MediaRouter throws IllegalStateException for each of them off the main thread.
     */
    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Discovery runs whatever the flags */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // A callback added again gets the new selector in place of its old one, while the support
        // MediaRouter merges the two selectors.
        callbacks.put(callback, selector);
        if (!discovering && wantsCast(selector)) {
            discovering = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JmDNS.create(localAddress()).addServiceListener(CAST_SERVICE_TYPE, serviceListener);
                    } catch (IOException e) {
                        Log.w("MediaRouter", "Cast discovery failed", e);
                    }
                }
            }, "CastDiscovery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized List<RouteInfo> getRoutes() {
        ArrayList<RouteInfo> list = new ArrayList<>(routes.size() + 1);
        list.add(defaultRoute);
        list.addAll(routes.values());
        return list;
    }

    private static boolean wantsCast(MediaRouteSelector selector) {
        for (String category : selector.categories) {
            if (category.startsWith(CAST_CATEGORY)) {
                return true;
            }
        }
        return false;
    }

    private InetAddress localAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi != null && wifi.isWifiEnabled() ? wifi.getConnectionInfo().getIpAddress() : 0;
        if (ip == 0) {
            return InetAddress.getLoopbackAddress();
        }
        // The low byte holds the first octet.
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(final ServiceEvent event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    update(event.getName(), null);
                }
            });
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
            final RouteInfo route = routeOf(event.getInfo());
            if (route != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        update(event.getName(), route);
                    }
                });
            }
        }
    };

    private static RouteInfo routeOf(ServiceInfo info) {
        InetAddress[] addresses = info.getInet4Addresses();
        if (addresses.length == 0) {
            addresses = info.getInetAddresses();
        }
        // Resolutions come before the TXT record too; those are left out.
        if (addresses.length == 0 || info.getPort() == 0 || !info.getPropertyNames().hasMoreElements()) {
            return null;
        }
        String host = addresses[0].getHostAddress();
        int port = info.getPort();
        String id = info.getPropertyString("id");
        String name = info.getPropertyString("fn");
        String model = info.getPropertyString("md");
        String icon = info.getPropertyString("ic");
        int capabilities = 0;
        try {
            capabilities = Integer.parseInt(info.getPropertyString("ca"));
        } catch (NumberFormatException e) {
            // No capabilities given
        }
        if (icon != null && !icon.contains("://")) {
            String authority = host.indexOf(':') >= 0 ? "[" + host + "]:" + port : host + ":" + port;
            icon = "http://" + authority + (icon.startsWith("/") ? icon : "/" + icon);
        }
        Bundle extras = new Bundle();
        extras.putSerializable(CastDevice.EXTRA_CAST_DEVICE, new CastDevice(host, port, capabilities, icon));
        return new RouteInfo("cast:" + (id != null ? id : info.getName()), name != null ? name : info.getName(),
                model, false, extras, host + ':' + port + ' ' + capabilities + ' ' + icon);
    }

    /** On the main looper: adds, changes (route != null) or removes (route == null) a route */
    private void update(String serviceName, RouteInfo route) {
        RouteInfo old;
        ArrayList<Callback> targets = new ArrayList<>();
        synchronized (this) {
            old = route == null ? routes.remove(serviceName) : routes.put(serviceName, route);
            for (Map.Entry<Callback, MediaRouteSelector> entry : callbacks.entrySet()) {
                if (wantsCast(entry.getValue())) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (Callback callback : targets) {
            if (route == null) {
                if (old != null) {
                    callback.onRouteRemoved(this, old);
                }
            } else if (old == null) {
                callback.onRouteAdded(this, route);
            } else if (!old.sameAs(route)) {
                callback.onRouteChanged(this, route);
            }
        }
    }

    /** Every method is a no-op by default */
    public abstract static class Callback {
        /**
         * Nothing here calls this, since this router offers no way to select a route; the support
         * MediaRouter calls it on each selection.
         */
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final String description;
        private final boolean isDefault;
        private final Bundle extras;
        /** What the extras hold, to tell a changed route from a repeated one */
        private final String device;

        RouteInfo(String id, String name, String description, boolean isDefault, Bundle extras, String device) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.isDefault = isDefault;
            this.extras = extras;
            this.device = device;
        }

        boolean sameAs(RouteInfo other) {
            return id.equals(other.id) && name.equals(other.name) && device.equals(other.device)
                    && (description == null ? other.description == null : description.equals(other.description));
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
