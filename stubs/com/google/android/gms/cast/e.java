/*
 * Stand-in for Play services' Cast (cast.e): Cast.API (e.a), ApplicationConnectionResult (e.a_2),
 * CastApi (e.b), CastOptions and its Builder (e.c, e.c.a_2), Listener (e.d), and the
 * MessageReceivedCallback that RemoteMediaPlayer implements (e.e_2). CastApi's calls go to the
 * receiver through the GoogleApiClient stand-in, which documents the protocol.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class e {
    /** Cast.API */
    public static final Api<c> a = new Api<c>();

    private e() {
    }

    static JSONObject message(String type, String key, Object value) {
        try {
            return new JSONObject().put("type", type).putOpt(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Cast.ApplicationConnectionResult */
    public interface a_2 extends com.google.android.gms.common.api.Result {
        /** getApplicationMetadata: here the id of the app */
        String a();

        /** getApplicationStatus */
        String b();

        /** getSessionId */
        String c();

        /** getWasLaunched */
        boolean d();
    }

    /** Cast.CastApi */
    public static final class b {
        private b() {
        }

        /** launchApplication */
        public static PendingResult<a_2> a(GoogleApiClient client, final String applicationId, boolean relaunchIfRunning) {
            JSONObject message = message("LAUNCH", "appId", applicationId);
            try {
                message.put("relaunch", relaunchIfRunning);
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
            return client.request(message, new PendingResult<a_2>() {
                @Override
                protected a_2 create(final Status status, JSONObject reply) {
                    final JSONObject r = reply != null ? reply : new JSONObject();
                    return new a_2() {
                        @Override
                        public Status getStatus() {
                            return status;
                        }

                        @Override
                        public String a() {
                            return r.optString("appId", applicationId);
                        }

                        @Override
                        public String b() {
                            return r.optString("appStatus", null);
                        }

                        @Override
                        public String c() {
                            return r.optString("sessionId", null);
                        }

                        @Override
                        public boolean d() {
                            return r.optBoolean("wasLaunched");
                        }
                    };
                }
            });
        }

        /** setMessageReceivedCallbacks */
        public static void a(GoogleApiClient client, String namespace, e_2 callbacks) throws IOException {
            client.setMessageCallback(namespace, callbacks);
        }

        /** stopApplication */
        public static PendingResult<Status> a(GoogleApiClient client) {
            return send(client, message("STOP_APP", null, null));
        }

        /** getVolume */
        public static double b(GoogleApiClient client) {
            return client.getVolume();
        }

        /** setVolume */
        public static void a(GoogleApiClient client, double volume) {
            send(client, message("SET_VOLUME", "level", volume));
        }

        /** setMute */
        public static void a(GoogleApiClient client, boolean mute) {
            send(client, message("SET_MUTE", "muted", mute));
        }

        /** isMute */
        public static boolean c(GoogleApiClient client) {
            return client.isMuted();
        }

        private static PendingResult<Status> send(GoogleApiClient client, JSONObject message) {
            return client.request(message, new PendingResult<Status>() {
                @Override
                protected Status create(Status status, JSONObject reply) {
                    return status;
                }
            });
        }
    }

    /** Cast.CastOptions */
    public static final class c {
        private final CastDevice device;
        private final d listener;

        private c(CastDevice device, d listener) {
            this.device = device;
            this.listener = listener;
        }

        /** builder */
        public static a_2 a(CastDevice device, d listener) {
            return new a_2(device, listener);
        }

        public CastDevice getDevice() {
            return device;
        }

        public d getListener() {
            return listener;
        }

        /** CastOptions.Builder */
        public static final class a_2 {
            private final CastDevice device;
            private final d listener;

            a_2(CastDevice device, d listener) {
                this.device = device;
                this.listener = listener;
            }

            /** build */
            public c a() {
                return new c(device, listener);
            }
        }
    }

    /** Cast.Listener */
    public abstract static class d {
        /** onApplicationDisconnected */
        public void a(int statusCode) {
        }
    }

    /** Cast.MessageReceivedCallback; called on the client's reader thread */
    public interface e_2 {
        /** onMessageReceived */
        void a(CastDevice device, String namespace, String message);
    }
}
