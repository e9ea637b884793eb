/*
 * Stand-in for Play services' RemoteMediaPlayer (cast.l) with MediaChannelResult (l.a_2),
 * OnMetadataUpdatedListener (l.b) and OnStatusUpdatedListener (l.e): sends media requests on the
 * media namespace through the GoogleApiClient stand-in (which documents the protocol), keeps
 * the receiver's last MEDIA_STATUS and the last loaded MediaInfo, and calls its listeners on a
 * thread of its own.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class l implements com.google.android.gms.cast.e.e_2 {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private final ThreadPoolExecutor listenerThread =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    private volatile b metadataListener;
    private volatile e statusListener;
    private volatile k status;
    private volatile MediaInfo mediaInfo;
    private volatile long streamDuration;

    public l() {
        listenerThread.allowCoreThreadTimeOut(true);
    }

    /** setOnStatusUpdatedListener and setOnMetadataUpdatedListener, for one listener of both */
    public <T extends b & e> void a(T listener) {
        metadataListener = listener;
        statusListener = listener;
    }

    /** getNamespace */
    public String d() {
        return NAMESPACE;
    }

    /** getMediaStatus: null before the first status */
    public k b() {
        return status;
    }

    /** getMediaInfo: null before the first successful load */
    public MediaInfo c() {
        return mediaInfo;
    }

    /** getStreamDuration, in ms */
    public long a() {
        return streamDuration;
    }

    /** pause */
    public PendingResult<a_2> a(GoogleApiClient client) {
        return send(client, message("PAUSE", null, null), null);
    }

    /** stop */
    public PendingResult<a_2> b(GoogleApiClient client) {
        return send(client, message("STOP", null, null), null);
    }

    /** play */
    public PendingResult<a_2> c(GoogleApiClient client) {
        return send(client, message("PLAY", null, null), null);
    }

    /** requestStatus */
    public PendingResult<a_2> d(GoogleApiClient client) {
        return send(client, message("GET_STATUS", null, null), null);
    }

    /** load */
    public PendingResult<a_2> a(GoogleApiClient client, MediaInfo info, boolean autoplay) {
        try {
            JSONObject media = new JSONObject()
                    .put("contentId", info.contentId)
                    .putOpt("contentType", info.contentType)
                    .put("streamType", info.streamType);
            if (info.metadata != null) {
                JSONObject metadata = new JSONObject().put("metadataType", info.metadata.a());
                for (Map.Entry<String, String> entry : info.metadata.values.entrySet()) {
                    metadata.putOpt(entry.getKey(), entry.getValue());
                }
                media.put("metadata", metadata);
            }
            if (info.streamDuration > 0) {
                media.put("duration", info.streamDuration);
            }
            if (info.tracks != null && !info.tracks.isEmpty()) {
                JSONArray tracks = new JSONArray();
                for (MediaTrack track : info.tracks) {
                    tracks.put(new JSONObject()
                            .put("trackId", track.id)
                            .put("type", track.type)
                            .put("subtype", track.subtype)
                            .putOpt("name", track.name)
                            .putOpt("contentId", track.contentId)
                            .putOpt("language", track.language));
                }
                media.put("tracks", tracks);
            }
            return send(client, message("LOAD", "media", media).put("autoplay", autoplay), info);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** seek, to a position in ms */
    public PendingResult<a_2> a(GoogleApiClient client, long position) {
        return send(client, message("SEEK", "position", position), null);
    }

    /** setActiveMediaTracks */
    public PendingResult<a_2> a(GoogleApiClient client, long[] trackIds) {
        JSONArray ids = new JSONArray();
        for (long id : trackIds) {
            ids.put(id);
        }
        return send(client, message("EDIT_TRACKS", "activeTrackIds", ids), null);
    }

    private static JSONObject message(String type, String key, Object value) {
        try {
            return com.google.android.gms.cast.e.message(type, key, value).put("namespace", NAMESPACE);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sends one request; the success of a load (loaded != null) makes loaded the current MediaInfo */
    private PendingResult<a_2> send(GoogleApiClient client, JSONObject message, final MediaInfo loaded) {
        return client.request(message, new PendingResult<a_2>() {
            @Override
            protected a_2 create(final Status status, JSONObject reply) {
                if (loaded != null && status.isSuccess()) {
                    streamDuration = reply.optLong("duration", loaded.streamDuration);
                    mediaInfo = loaded;
                    final b listener = metadataListener;
                    if (listener != null) {
                        listenerThread.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.q_();
                            }
                        });
                    }
                }
                return new a_2() {
                    @Override
                    public Status getStatus() {
                        return status;
                    }
                };
            }
        });
    }

    /** onMessageReceived: takes MEDIA_STATUS on the media namespace */
    @Override
    public void a(CastDevice device, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!NAMESPACE.equals(namespace) || !"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            status = new k(json.getInt("playerState"), json.optLong("position"));
        } catch (JSONException ex) {
            return;
        }
        final e listener = statusListener;
        if (listener != null) {
            listenerThread.execute(new Runnable() {
                @Override
                public void run() {
                    listener.b();
                }
            });
        }
    }

    /** RemoteMediaPlayer.MediaChannelResult */
    public interface a_2 extends Result {
    }

    /** RemoteMediaPlayer.OnMetadataUpdatedListener */
    public interface b {
        /** onMetadataUpdated */
        void q_();
    }

    /** RemoteMediaPlayer.OnStatusUpdatedListener */
    public interface e {
        /** onStatusUpdated */
        void b();
    }
}
