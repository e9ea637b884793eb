/*
 * Holds the callbacks waiting for the service to connect, and the proxy created once it does.
 * onServiceConnected wraps the binder in a new NmiProxy and hands it to each waiting callback
 * once, emptying the list. onServiceDisconnected drops the proxy and notifies only the callbacks
 * still waiting.
 */
package com.lorsalor.ipc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;

public class NmiServiceConnection implements ServiceConnection {
    private final ArrayList<IpcCallback> pendingCallbacks =
            new ArrayList<IpcCallback>(3);
    private NmiProxy proxy;

    protected void addCallback(IpcCallback callback) {
        if (!pendingCallbacks.contains(callback)) {
            pendingCallbacks.add(callback);
        }
    }

    public NmiProxy getProxy() throws IOException {
        if (proxy == null) {
            throw new IOException("NMI Not Connected");
        }
        return proxy;
    }

    public void removeCallback(IpcCallback callback) {
        pendingCallbacks.remove(callback);
    }

    @Override
    synchronized public void onServiceConnected(ComponentName name, IBinder service) {
        proxy = new NmiProxy(service);
        IpcCallback next;
        // Removes from the end so indices stay valid while the list shrinks. Callbacks run in
        // reverse order of addition.
        for (int i = pendingCallbacks.size() - 1; i >= 0; i--) {
            next = pendingCallbacks.remove(i);
            next.onConnected(proxy, this);
        }
    }

    @Override
    synchronized public void onServiceDisconnected(ComponentName name) {
        proxy = null;
        for (IpcCallback next : pendingCallbacks) {
            next.onDisconnected();
        }
        pendingCallbacks.clear();
    }
}
