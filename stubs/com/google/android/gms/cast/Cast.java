/*
 * Stand-in for Play services' Cast: Cast.API, ApplicationConnectionResult, CastApi, CastOptions
 * and its Builder, Listener, and the MessageReceivedCallback that RemoteMediaPlayer implements.
 * CastApi's calls go to the receiver through the GoogleApiClient stand-in, which documents the
 * protocol.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class Cast {
    public static final Api<CastOptions> API = new Api<CastOptions>();

    private Cast() {
    }

    static JSONObject message(String type, String key, Object value) {
        try {
            return new JSONObject().put("type", type).putOpt(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public interface ApplicationConnectionResult extends com.google.android.gms.common.api.Result {
        /** Here the id of the app */
        String getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastApi {
        private CastApi() {
        }

        public static PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient client, final String applicationId, boolean relaunchIfRunning) {
            JSONObject message = message("LAUNCH", "appId", applicationId);
            try {
                message.put("relaunch", relaunchIfRunning);
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
            return client.request(message, new PendingResult<ApplicationConnectionResult>() {
                @Override
                protected ApplicationConnectionResult create(final Status status,
                        JSONObject reply) {
                    final JSONObject r = reply != null ? reply : new JSONObject();
                    return new ApplicationConnectionResult() {
                        @Override
                        public Status getStatus() {
                            return status;
                        }

                        @Override
                        public String getApplicationMetadata() {
                            return r.optString("appId", applicationId);
                        }

                        @Override
                        public String getApplicationStatus() {
                            return r.optString("appStatus", null);
                        }

                        @Override
                        public String getSessionId() {
                            return r.optString("sessionId", null);
                        }

                        @Override
                        public boolean getWasLaunched() {
                            return r.optBoolean("wasLaunched");
                        }
                    };
                }
            });
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            client.setMessageCallback(namespace, callbacks);
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient client) {
            return send(client, message("STOP_APP", null, null));
        }

        public static double getVolume(GoogleApiClient client) {
            return client.getVolume();
        }

        public static void setVolume(GoogleApiClient client, double volume) {
            // Any level is sent as given, while Play services' setVolume rejects NaN or infinite
            // levels with IllegalArgumentException.
            send(client, message("SET_VOLUME", "level", volume));
        }

        public static void setMute(GoogleApiClient client, boolean mute) {
            send(client, message("SET_MUTE", "muted", mute));
        }

        public static boolean isMute(GoogleApiClient client) {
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

    public static final class CastOptions {
        private final CastDevice device;
        private final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public CastDevice getDevice() {
            return device;
        }

        public Listener getListener() {
            return listener;
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(device, listener);
            }
        }
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    /** Called on the client's reader thread */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }
}
