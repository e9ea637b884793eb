/*
 * Stand-in for the v7 MediaRouter (android.support.v7.d.g), its Callback (g.a_2) and RouteInfo
 * (g.g_2), with the Cast route provider of Play services folded in: Play services can't be had, so
 * the router itself browses mDNS for Cast receivers ("_googlecast._tcp.local.", through JmDNS, on
 * the Wi-Fi IPv4 address, or on loopback when there is none) once a callback asks for a Cast
 * control category, and keeps browsing for the life of the process.
 * Each resolved receiver becomes a route: id "cast:" + TXT "id" (else the service name), name TXT
 * "fn" (else the service name), description TXT "md" (model), and extras holding a CastDevice with
 * the service's host and port, the capability bits of TXT "ca" (decimal) and the icon of TXT "ic"
 * (an absolute URL, or a path on http://host:port). getRoutes also returns the default route,
 * which is the phone itself and carries no extras. Callbacks run on the main looper.
 */
package android.support.v7.d;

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

public class g {
    private static final String CAST_SERVICE_TYPE = "_googlecast._tcp.local.";
    /** Prefix of the categories CastMediaControlIntent.categoryForCast makes */
    private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static g instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final g_2 defaultRoute = new g_2("DEFAULT_ROUTE", "Phone", null, true, null, "");
    /** Discovered routes by mDNS service name */
    private final Map<String, g_2> routes = new LinkedHashMap<>();
    private final Map<a_2, f> callbacks = new LinkedHashMap<>();
    private boolean discovering;

    private g(Context context) {
        this.context = context;
    }

    /** getInstance */
    public static synchronized g a(Context context) {
        if (instance == null) {
            instance = new g(context.getApplicationContext());
        }
        return instance;
    }

    /** removeCallback */
    public synchronized void a(a_2 callback) {
        callbacks.remove(callback);
    }

    /** addCallback; discovery runs whatever the flags */
    public synchronized void a(f selector, a_2 callback, int flags) {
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

    /** getRoutes */
    public synchronized List<g_2> a() {
        ArrayList<g_2> list = new ArrayList<>(routes.size() + 1);
        list.add(defaultRoute);
        list.addAll(routes.values());
        return list;
    }

    private static boolean wantsCast(f selector) {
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
            final g_2 route = routeOf(event.getInfo());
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

    private static g_2 routeOf(ServiceInfo info) {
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
        return new g_2("cast:" + (id != null ? id : info.getName()), name != null ? name : info.getName(),
                model, false, extras, host + ':' + port + ' ' + capabilities + ' ' + icon);
    }

    /** On the main looper: adds, changes (route != null) or removes (route == null) a route */
    private void update(String serviceName, g_2 route) {
        g_2 old;
        ArrayList<a_2> targets = new ArrayList<>();
        synchronized (this) {
            old = route == null ? routes.remove(serviceName) : routes.put(serviceName, route);
            for (Map.Entry<a_2, f> entry : callbacks.entrySet()) {
                if (wantsCast(entry.getValue())) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (a_2 callback : targets) {
            if (route == null) {
                if (old != null) {
                    callback.d(this, old);
                }
            } else if (old == null) {
                callback.c(this, route);
            } else if (!old.sameAs(route)) {
                callback.e(this, route);
            }
        }
    }

    /** MediaRouter.Callback; every method is a no-op by default */
    public abstract static class a_2 {
        /** onRouteSelected */
        public void a(g router, g_2 route) {
        }

        /** onRouteAdded */
        public void c(g router, g_2 route) {
        }

        /** onRouteRemoved */
        public void d(g router, g_2 route) {
        }

        /** onRouteChanged */
        public void e(g router, g_2 route) {
        }
    }

    /** MediaRouter.RouteInfo */
    public static class g_2 {
        private final String id;
        private final String name;
        private final String description;
        private final boolean isDefault;
        private final Bundle extras;
        /** What the extras hold, to tell a changed route from a repeated one */
        private final String device;

        g_2(String id, String name, String description, boolean isDefault, Bundle extras, String device) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.isDefault = isDefault;
            this.extras = extras;
            this.device = device;
        }

        boolean sameAs(g_2 other) {
            return id.equals(other.id) && name.equals(other.name) && device.equals(other.device)
                    && (description == null ? other.description == null : description.equals(other.description));
        }

        /** getId */
        public String c() {
            return id;
        }

        /** getName */
        public String d() {
            return name;
        }

        /** getDescription */
        public String e() {
            return description;
        }

        /** isDefault */
        public boolean g() {
            return isDefault;
        }

        /** getExtras */
        public Bundle o() {
            return extras;
        }
    }
}
