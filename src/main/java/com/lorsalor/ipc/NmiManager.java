/*
 * Keeps one process-wide service connection behind synchronized static methods. connect binds to
 * the service found by a fixed intent action on the first call, and stores the connection only if
 * binding starts. Later calls add their callback to the stored connection. getProxy hands out that
 * connection's proxy, and disconnect unbinds and clears it, so the next connect binds again.
 */
package com.lorsalor.ipc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.io.IOException;
import java.util.List;

public class NmiManager {
    private static NmiServiceConnection connection;

    /**
     * Can the NMI Service be started?
     *
     * @return true if the service exists on this system.
     */
    public static boolean isServiceAvailable(Context context) {
        Intent intent = new Intent("com.lorsalor.nmiserver.NmiService");
        List<ResolveInfo> resInfoList =
                context.getPackageManager().queryIntentServices(
                        intent, 0);
        // True if at least one installed service answers the action. It does not bind or start the
        // service.
        return !resInfoList.isEmpty();
    }

    synchronized public static NmiProxy getProxy() throws IOException {
        if (connection == null) {
            throw new IOException("Not connected to NMI");
        }
        return connection.getProxy();
    }

    synchronized public static NmiServiceConnection connect(Context context,
                                                            IpcCallback callback) {
        if (connection == null) {
            NmiServiceConnection newConnection = new NmiServiceConnection();
            newConnection.addCallback(callback);
            Intent intent = new Intent("com.lorsalor.nmiserver.NmiService");
            ResolveInfo resolveInfo =
                    context.getPackageManager()
                            .resolveService(intent, 0);
            // resolveService gives null when no service matches. In that case nothing is bound and
            // the method returns the still-null connection.
            ServiceInfo serviceInfo = resolveInfo == null ? null : resolveInfo.serviceInfo;
            if (serviceInfo != null) {
                intent.setClassName(serviceInfo.packageName, serviceInfo.name);
                if (context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE)) {
                    connection = newConnection;
                } else {
                    // If binding is refused, the callback gets onDisconnected and nothing is
                    // stored, so the method returns null.
                    callback.onDisconnected();
                }
            }
        } else {
            // Callbacks added to an existing connection are only delivered if it has not connected
            // yet, because the connection empties its waiting list on connect.
            connection.addCallback(callback);
        }
        return connection;
    }

    synchronized public static void disconnect(Context context) {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }
}
