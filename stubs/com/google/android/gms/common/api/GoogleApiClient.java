/*
 * Stand-in for Play services' GoogleApiClient with its Builder, ConnectionCallbacks and
 * OnConnectionFailedListener, built for the Cast API only:
 * Play services and a Cast device can't be had, so the client speaks the small loopback Cast
 * protocol below with the receiver of the CastDevice in its CastOptions. connect() returns at
 * once; a reader thread answers requests and a callback thread (one per client) runs every
 * callback. disconnect() makes isConnected() false before anything else happens.
 *
 * The loopback Cast protocol
 * One TCP connection from the sender to the host and port of the receiver's mDNS record
 * ("_googlecast._tcp.local."). Each message is one JSON object on one line, UTF-8, ended by '\n'.
 * Fields not listed here are ignored by both sides.
 *
 * Sender to receiver, requests. Each has "type" and "requestId" (an int counting up from 1 on
 * each connection); media requests also have "namespace": "urn:x-cast:com.google.cast.media".
 *   LAUNCH       "appId": string, "relaunch": boolean     start the app (or join it if running)
 *   STOP_APP                                              stop the app and its playback
 *   SET_VOLUME   "level": number 0..1
 *   SET_MUTE     "muted": boolean
 *   LOAD         "media": object, "autoplay": boolean     (media) load, then play if autoplay
 *                media: "contentId" (the content URL), "contentType" (MIME type),
 *                "streamType" (1 buffered), "metadata": {"metadataType": 1 movie or 4 photo,
 *                "com.google.android.gms.cast.metadata.TITLE": title}, "duration" (ms, only when
 *                known), "tracks" (only when there are some): [{"trackId": int, "type": 1 text,
 *                "subtype": 1 subtitles, "name", "contentId" (URL), "language"}]
 *   PLAY, PAUSE, STOP                                     (media) resume, pause, stop playback
 *   SEEK         "position": ms                           (media)
 *   GET_STATUS                                            (media)
 *   EDIT_TRACKS  "activeTrackIds": [int]                  (media) tracks to show
 *
 * Receiver to sender:
 *   REPLY            "requestId", "code": 0 for success, anything else for failure. Every request
 *                    gets exactly one. LAUNCH's adds "sessionId", "appStatus" (text),
 *                    "wasLaunched" (boolean) and may add "appId"; LOAD's adds "duration" (ms) when
 *                    the receiver knows it. A request before LAUNCH, or PLAY/PAUSE/SEEK/STOP with
 *                    nothing loaded, fails.
 *   RECEIVER_STATUS  "volume": 0..1, "muted": boolean. Sent first on each connection, then on each
 *                    change, before the REPLY to the SET_VOLUME or SET_MUTE that made it.
 *   MEDIA_STATUS     "namespace": "urn:x-cast:com.google.cast.media", "playerState": 0 unknown,
 *                    1 idle, 2 playing, 3 paused, 4 buffering, "position": ms. Sent before the
 *                    REPLY to every media request (GET_STATUS too, changed or not), and whenever
 *                    the state changes on the receiver's side (e.g. 1 when playback ends).
 *   SESSION_END      "code": int. The app ended on the receiver's side (never in answer to
 *                    STOP_APP); the sender then drops the connection.
 * Any message with a "namespace" goes to the message callback set for it.
 *
 * The sender closes the connection to leave, after STOP_APP when it ends the session. When the
 * connection is lost or SESSION_END comes, open requests fail (code 7, or 16 after disconnect())
 * and the CastOptions listener gets onApplicationDisconnected (7, or SESSION_END's code); a
 * connection that can't be made goes to onConnectionFailed. Nothing reconnects, so
 * onConnectionSuspended is never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private static final String TAG = "CastChannel";
    private static final int CONNECT_TIMEOUT = 10000;

    private final CastDevice device;
    private final Cast.Listener castListener;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final ThreadPoolExecutor callbackThread =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    private final Map<Integer, PendingResult<?>> pending = new HashMap<>();
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks =
            new ConcurrentHashMap<>();
    private Socket socket;
    private Writer out;
    private int requestId;
    private volatile boolean connected;
    private volatile double volume;
    private volatile boolean muted;

    GoogleApiClient(Cast.CastOptions options, List<ConnectionCallbacks> connectionCallbacks,
            List<OnConnectionFailedListener> failedListeners) {
        // A builder that never had addApi passes null options, so this throws
        // NullPointerException, where Play services' build throws IllegalArgumentException for a
        // client with no API.
        device = options.getDevice();
        castListener = options.getListener();
        this.connectionCallbacks = connectionCallbacks;
        this.failedListeners = failedListeners;
        callbackThread.allowCoreThreadTimeOut(true);
    }

    public void connect() {
        final Socket s;
        synchronized (this) {
            if (socket != null) {
                return;
            }
            s = socket = new Socket();
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                open(s);
            }
        }, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    /** Open requests fail, and no listener hears of it */
    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
            connected = false;
        }
        messageCallbacks.clear();
        closeQuietly(s);
        failPending(Status.CANCELED);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends a request; its REPLY, or a failure, completes the result */
    public <R extends Result> PendingResult<R> request(JSONObject message, PendingResult<R> result) {
        result.callbackThread = callbackThread;
        synchronized (this) {
            if (!connected) {
                throw new IllegalStateException("Not connected");
            }
            int id = ++requestId;
            synchronized (pending) {
                pending.put(id, result);
            }
            try {
                message.put("requestId", id);
                out.write(message.toString());
                out.write('\n');
                out.flush();
            } catch (JSONException | IOException e) {
                synchronized (pending) {
                    pending.remove(id);
                }
                result.complete(new Status(Status.NETWORK_ERROR), null);
            }
        }
        return result;
    }

    /** Sets the callback for the messages of a namespace */
    public void setMessageCallback(String namespace, Cast.MessageReceivedCallback callback)
            throws IOException {
        if (!connected) {
            throw new IOException("Not connected");
        }
        messageCallbacks.put(namespace, callback);
    }

    /** The receiver's volume, 0 to 1, as it last reported it */
    public double getVolume() {
        // Neither this nor isMuted exists on Play services' GoogleApiClient; both read 0 and false
        // until the first RECEIVER_STATUS arrives.
        checkConnected();
        return volume;
    }

    /** The receiver's mute, as it last reported it */
    public boolean isMuted() {
        checkConnected();
        return muted;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
    }

    private void open(final Socket s) {
        BufferedReader in;
        try {
            s.connect(new InetSocketAddress(device.getHost(), device.getPort()), CONNECT_TIMEOUT);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (socket != s) {
                    closeQuietly(s);
                    return;
                }
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                connected = true;
            }
        } catch (IOException e) {
            synchronized (this) {
                if (socket != s) {
                    return;
                }
                socket = null;
            }
            closeQuietly(s);
            Log.w(TAG, "Failed to connect to " + device.getHost() + ":" + device.getPort(), e);
            callbackThread.execute(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        // The result handed over carries no error code or resolution here.
                        listener.onConnectionFailed(new ConnectionResult());
                    }
                }
            });
            return;
        }
        callbackThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
        read(s, in);
    }

    private void read(Socket s, BufferedReader in) {
        int code = Status.NETWORK_ERROR;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject message;
                try {
                    message = new JSONObject(line);
                } catch (JSONException e) {
                    Log.w(TAG, "Unreadable message: " + line);
                    continue;
                }
                String type = message.optString("type");
                if ("REPLY".equals(type)) {
                    PendingResult<?> result;
                    synchronized (pending) {
                        result = pending.remove(message.optInt("requestId"));
                    }
                    if (result != null) {
                        result.complete(new Status(message.optInt("code")), message);
                    }
                } else if ("RECEIVER_STATUS".equals(type)) {
                    volume = message.optDouble("volume", volume);
                    muted = message.optBoolean("muted", muted);
                } else if ("SESSION_END".equals(type)) {
                    code = message.optInt("code");
                    break;
                } else if (message.has("namespace")) {
                    String namespace = message.optString("namespace");
                    Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
                    if (callback != null) {
                        callback.onMessageReceived(device, namespace, line);
                    }
                }
            }
        } catch (IOException e) {
            // Connection lost, or closed by disconnect
        }
        boolean lost;
        synchronized (this) {
            lost = socket == s;
            if (lost) {
                socket = null;
                out = null;
                connected = false;
            }
        }
        if (lost) {
            messageCallbacks.clear();
            closeQuietly(s);
            failPending(Status.NETWORK_ERROR);
            final int statusCode = code;
            callbackThread.execute(new Runnable() {
                @Override
                public void run() {
                    castListener.onApplicationDisconnected(statusCode);
                }
            });
        }
    }

    private void failPending(int code) {
        List<PendingResult<?>> results;
        synchronized (pending) {
            results = new ArrayList<PendingResult<?>>(pending.values());
            pending.clear();
        }
        for (PendingResult<?> result : results) {
            result.complete(new Status(code), null);
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
    }

    public static final class Builder {
        private Cast.CastOptions options;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        /**
         * The context is ignored and may be null here, whereas Play services' Builder rejects a
         * null context.
         */
        public Builder(Context context) {
        }

        /** Only Cast.API, with its CastOptions */
        public <O> Builder addApi(Api<O> api, O options) {
            // The api argument is ignored and a later call replaces the options, so a client
            // serves one CastOptions only; options of any other type throw ClassCastException,
            // while Play services keeps every added API.
            this.options = (Cast.CastOptions) options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options, new ArrayList<>(connectionCallbacks),
                    new ArrayList<>(failedListeners));
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
