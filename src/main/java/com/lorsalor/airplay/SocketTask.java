package com.lorsalor.airplay;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketTask implements Closeable, Runnable {
    private final javax.jmdns.ServiceListener listener;
    private final InetAddress address;
    private final String serviceType;
    private javax.jmdns.JmDNS jmdns;
    private volatile boolean closed;

    public SocketTask(InetAddress address, String serviceType, javax.jmdns.ServiceListener listener) {
        this.address = address;
        this.serviceType = serviceType;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A task closed before it ran, e.g. still queued, opens nothing.
        if (closed) {
            return;
        }
        try {
            jmdns = javax.jmdns.JmDNS.create(address);
            jmdns.addServiceListener(serviceType, listener);
            jmdns.list(serviceType, 6000L);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing runs on another thread so the caller does not block; that thread ends after it.
        // If run has not yet set jmdns, nothing is closed, and run opens nothing afterwards.
        closed = true;
        final ExecutorService closing = Executors.newSingleThreadScheduledExecutor();
        closing.execute(closer);
        closing.shutdown();
    }

    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            // Reads the field once, so the null check and the close act on the same object.
            javax.jmdns.JmDNS s = jmdns;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    //Ignored
                }
            }
        }
    };
}
