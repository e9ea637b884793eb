/*
 * Stand-in for Play services' RemoteMediaPlayer with MediaChannelResult, OnMetadataUpdatedListener
 * and OnStatusUpdatedListener: sends media requests on the media namespace through the
 * GoogleApiClient stand-in (which documents the protocol), keeps the receiver's last MEDIA_STATUS
 * and the last loaded MediaInfo, and calls its listeners on a thread of its own.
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

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private final ThreadPoolExecutor listenerThread =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    private volatile OnMetadataUpdatedListener metadataListener;
    private volatile OnStatusUpdatedListener statusListener;
    private volatile MediaStatus status;
    private volatile MediaInfo mediaInfo;
    private volatile long streamDuration;

    public RemoteMediaPlayer() {
        listenerThread.allowCoreThreadTimeOut(true);
    }

    /**
     * A listener that is an OnMetadataUpdatedListener too is also taken as that, as the app's one
     * call registers a listener of both.
     */
    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        if (listener instanceof OnMetadataUpdatedListener) {
            metadataListener = (OnMetadataUpdatedListener) listener;
        }
        statusListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** Null before the first status */
    public MediaStatus getMediaStatus() {
        return status;
    }

    /** Null before the first successful load */
    public MediaInfo getMediaInfo() {
        // Only a successful load sets this, and nothing clears it; Play services takes the media
        // info from each media status, so there it follows changes on the receiver's side.
        return mediaInfo;
    }

    /** In ms */
    public long getStreamDuration() {
        // Taken from the LOAD reply's duration, else from the loaded MediaInfo's own, and kept
        // until the next successful load; Play services reads it from the current media info
        // instead.
        return streamDuration;
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return send(client, message("PAUSE", null, null), null);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return send(client, message("STOP", null, null), null);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return send(client, message("PLAY", null, null), null);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return send(client, message("GET_STATUS", null, null), null);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info,
            boolean autoplay) {
        try {
            JSONObject media = new JSONObject()
                    .put("contentId", info.contentId)
                    .putOpt("contentType", info.contentType)
                    .put("streamType", info.streamType);
            if (info.metadata != null) {
                JSONObject metadata =
                        new JSONObject().put("metadataType", info.metadata.getMediaType());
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

    /** To a position in ms */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return send(client, message("SEEK", "position", position), null);
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient client,
            long[] trackIds) {
        JSONArray ids = new JSONArray();
        for (long id : trackIds) {
            ids.put(id);
        }
        return send(client, message("EDIT_TRACKS", "activeTrackIds", ids), null);
    }

    private static JSONObject message(String type, String key, Object value) {
        try {
            return Cast.message(type, key, value).put("namespace", NAMESPACE);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sends one request; the success of a load (loaded != null) makes loaded the current MediaInfo */
    private PendingResult<MediaChannelResult> send(GoogleApiClient client, JSONObject message,
            final MediaInfo loaded) {
        return client.request(message, new PendingResult<MediaChannelResult>() {
            @Override
            protected MediaChannelResult create(final Status status, JSONObject reply) {
                if (loaded != null && status.isSuccess()) {
                    streamDuration = reply.optLong("duration", loaded.streamDuration);
                    mediaInfo = loaded;
                    // The metadata listener fires only after a successful load here, never when
                    // the receiver reports new media on its own, unlike Play services.
                    final OnMetadataUpdatedListener listener = metadataListener;
                    if (listener != null) {
                        listenerThread.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMetadataUpdated();
                            }
                        });
                    }
                }
                return new MediaChannelResult() {
                    @Override
                    public Status getStatus() {
                        return status;
                    }
                };
            }
        });
    }

    /** Takes MEDIA_STATUS on the media namespace */
    @Override
    public void onMessageReceived(CastDevice device, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            // Only MEDIA_STATUS on the media namespace is taken; a message that is not JSON or
            // lacks playerState is dropped with no status change and no listener call.
            if (!NAMESPACE.equals(namespace) || !"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            // The MediaStatus kept here holds only state and position, with no MediaInfo, unlike
            // the library's MediaStatus.
            status = new MediaStatus(json.getInt("playerState"), json.optLong("position"));
        } catch (JSONException ex) {
            return;
        }
        final OnStatusUpdatedListener listener = statusListener;
        if (listener != null) {
            listenerThread.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusUpdated();
                }
            });
        }
    }

    public interface MediaChannelResult extends Result {
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }
}
