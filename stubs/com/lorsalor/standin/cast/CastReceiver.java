/*
 * Plain stand-in for a Cast receiver (a Chromecast), which can't be had here. It runs on
 * 127.0.0.1 only, is advertised as "_googlecast._tcp.local." through JmDNS (TXT fn, md, id, ca,
 * ic) so the MediaRouter stand-in lists it, serves its icon over HTTP on the same port, and speaks
 * the loopback Cast protocol documented in com.google.android.gms.common.api.GoogleApiClient: it
 * launches the app, loads media by fetching the content URL from the sender's server as a real
 * receiver does (text tracks when they are made active), plays, pauses, seeks and stops with a
 * position that follows the clock, and keeps a volume and a mute. It records what it got, and can
 * end the session itself. Started by the launcher and the tests:
 *   CastReceiver receiver = CastReceiver.start("Living room", CastReceiver.VIDEO_OUT);
 *   ... receiver.endSession(code); receiver.close();
 */
package com.lorsalor.standin.cast;

import com.lorsalor.standin.Fetch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class CastReceiver implements Closeable {
    /** Capability bits of TXT "ca" */
    public static final int VIDEO_OUT = 1, AUDIO_OUT = 4;
    /** Player states */
    public static final int IDLE = 1, PLAYING = 2, PAUSED = 3, BUFFERING = 4;
    private static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final String ICON_PATH = "/setup/icon.png";
    /** Time from a loaded item to its playback */
    private static final int START_MS = 300;
    private static final int FAILED = 2100, NOT_RUNNING = 2005;

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final ServerSocket server;
    private final JmDNS jmdns;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CastReceiverClock");
        t.setDaemon(true);
        return t;
    });
    private final List<OutputStream> senders = new ArrayList<>();
    private final List<Fetch> fetches = new ArrayList<>();
    private final byte[] icon;

    private String appId;
    private String sessionId;
    private JSONObject media;
    private int state = IDLE;
    private long position;
    private long startedAt;
    /** The loaded media's length in ms, Long.MAX_VALUE when unknown */
    private long length = Long.MAX_VALUE;
    private ScheduledFuture<?> pending;
    private double volume = 1;
    private boolean muted;

    private CastReceiver(String name, int capabilities) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int n = 0; n < 48 * 48; n++) {
            image.setRGB(n % 48, n / 48, n % 48 < 24 ? 0x3366cc : 0xffffff);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        icon = png.toByteArray();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(this::accept, "CastReceiver");
        acceptor.setDaemon(true);
        acceptor.start();
        Map<String, String> txt = new HashMap<>();
        txt.put("id", id);
        txt.put("fn", name);
        txt.put("md", "Cast stand-in");
        txt.put("ca", Integer.toString(capabilities));
        txt.put("ic", ICON_PATH);
        jmdns = JmDNS.create(loopback, "cast-" + id);
        // The instance is named by the id: a DNS label holds 63 bytes at most, which a name may pass
        jmdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", "Cast-" + id,
                server.getLocalPort(), 0, 0, txt));
    }

    /** Starts a receiver on 127.0.0.1 and advertises it by mDNS */
    public static CastReceiver start(String name, int capabilities) throws IOException {
        return new CastReceiver(name, capabilities);
    }

    /** Drops every sender and withdraws the advertisement (in the background: it takes seconds) */
    @Override
    public void close() throws IOException {
        Thread withdraw = new Thread(() -> {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                // Gone anyway
            }
        }, "CastReceiverClose");
        withdraw.setDaemon(true);
        withdraw.start();
        server.close();
        synchronized (this) {
            for (OutputStream out : senders) {
                out.close();
            }
            senders.clear();
        }
        clock.shutdownNow();
    }

    /** The app ends on the receiver's side: the senders get SESSION_END and are dropped */
    public synchronized void endSession(int code) throws IOException {
        stopApp();
        for (OutputStream out : senders) {
            send(out, message("SESSION_END", "code", code));
            out.close();
        }
        senders.clear();
    }

    /** The running app's id, or null */
    public synchronized String getAppId() {
        return appId;
    }

    /** The media of the last LOAD, as sent, or null once stopped */
    public synchronized JSONObject getMedia() {
        return media;
    }

    public synchronized List<Fetch> getFetches() {
        return new ArrayList<>(fetches);
    }

    public synchronized int getPlayerState() {
        return state;
    }

    /** The playback position in ms */
    public synchronized long getPosition() {
        return state == PLAYING ? Math.min(position + System.currentTimeMillis() - startedAt,
                duration()) : position;
    }

    public synchronized double getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "CastReceiverSender");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // Closed
            }
        }
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            // The icon is served on the same socket as the Cast messages. A real Chromecast serves
            // /setup/icon.png over plain HTTP on a port apart from its Cast channel.
            if (line != null && line.startsWith("GET ")) {
                serveIcon(line, in, s.getOutputStream());
                return;
            }
            synchronized (this) {
                out = s.getOutputStream();
                senders.add(out);
                send(out, receiverStatus());
            }
            // Each message is one line of JSON over plain TCP. A real Cast receiver speaks TLS
            // with length-prefixed protobuf frames.
            for (; line != null; line = in.readLine()) {
                if (!line.trim().isEmpty()) {
                    handle(new JSONObject(line), out);
                }
            }
        } catch (IOException | JSONException e) {
            // The sender left or was dropped
        }
        synchronized (this) {
            senders.remove(out);
        }
    }

    private void serveIcon(String requestLine, BufferedReader in, OutputStream out) throws IOException {
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // Skipped
        }
        boolean found = requestLine.split(" ")[1].equals(ICON_PATH);
        byte[] body = found ? icon : new byte[0];
        out.write(((found ? "HTTP/1.1 200 OK\r\nContent-Type: image/png" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private void handle(JSONObject request, OutputStream out) {
        String type = request.optString("type");
        int id = request.optInt("requestId");
        if (type.equals("LOAD")) {
            load(request.optJSONObject("media"), request.optBoolean("autoplay", true), id, out);
            return;
        }
        if (type.equals("EDIT_TRACKS")) {
            fetchTracks(request.optJSONArray("activeTrackIds"));
        }
        synchronized (this) {
            int code = 0;
            JSONObject reply = null;
            boolean changed = false;
            if (type.equals("LAUNCH")) {
                String launched = request.optString("appId");
                boolean join = launched.equals(appId) && !request.optBoolean("relaunch");
                if (!join) {
                    stopApp();
                    appId = launched;
                    sessionId = UUID.randomUUID().toString();
                }
                reply = message("REPLY", "requestId", id, "code", 0, "appId", appId, "sessionId", sessionId,
                        "appStatus", "Ready to cast", "wasLaunched", !join);
            } else if (appId == null) {
                code = NOT_RUNNING;
            } else if (type.equals("STOP_APP")) {
                stopApp();
            } else if (type.equals("SET_VOLUME") || type.equals("SET_MUTE")) {
                volume = Math.max(0, Math.min(1, request.optDouble("level", volume)));
                muted = request.optBoolean("muted", muted);
                broadcast(receiverStatus());
            } else if (media != null && (type.equals("PLAY") || type.equals("PAUSE")
                    || type.equals("SEEK") || type.equals("STOP"))) {
                long now = getPosition();
                if (type.equals("SEEK")) {
                    now = Math.max(0, Math.min(request.optLong("position"), duration()));
                }
                play(type.equals("STOP") ? IDLE : type.equals("PAUSE") ? PAUSED
                        : type.equals("PLAY") || state == BUFFERING ? PLAYING : state, now);
                if (type.equals("STOP")) {
                    media = null;
                }
                changed = true;
            } else if (!type.equals("GET_STATUS") && !type.equals("EDIT_TRACKS")) {
                code = FAILED;
            }
            if (changed) {
                broadcast(mediaStatus());
            } else if (request.has("namespace")) {
                send(out, mediaStatus());
            }
            send(out, reply != null ? reply : message("REPLY", "requestId", id, "code", code));
        }
    }

    /**
     * Buffers while it fetches the content on a thread of its own (other requests are answered
     * meanwhile), answers, then starts playing a little later.
     */
    private void load(final JSONObject item, final boolean autoplay, final int id, final OutputStream out) {
        synchronized (this) {
            if (appId == null || item == null) {
                send(out, mediaStatus());
                send(out, message("REPLY", "requestId", id, "code", appId == null ? NOT_RUNNING : FAILED));
                return;
            }
            media = item;
            length = Long.MAX_VALUE;
            play(BUFFERING, 0);
            broadcast(mediaStatus());
        }
        Thread loader = new Thread(() -> {
            // The whole content is downloaded before the reply and the start. A real receiver
            // streams the media and begins on partial data.
            Fetch fetch = fetch(item.optString("contentId"));
            synchronized (this) {
                if (media == item && fetch.code != 200) {
                    media = null;
                    play(IDLE, 0);
                    broadcast(mediaStatus());
                }
                if (media != item) {
                    send(out, message("REPLY", "requestId", id, "code", FAILED));
                    return;
                }
                // The length is read only from an MP4 movie header, and otherwise taken from the
                // sender's "duration" field. A real receiver gets the length from the media itself
                // in any format it plays.
                length = fetch.length(item.optLong("duration", Long.MAX_VALUE));
                send(out, length < Long.MAX_VALUE ? message("REPLY", "requestId", id, "code", 0,
                        "duration", length) : message("REPLY", "requestId", id, "code", 0));
                pending = clock.schedule(() -> started(item, autoplay ? PLAYING : PAUSED), START_MS,
                        TimeUnit.MILLISECONDS);
            }
        }, "CastReceiverLoad");
        loader.setDaemon(true);
        loader.start();
    }

    private synchronized void started(JSONObject item, int newState) {
        if (media == item && state == BUFFERING) {
            play(newState, 0);
            broadcast(mediaStatus());
        }
    }

    private synchronized void ended() {
        if (media != null && state == PLAYING && getPosition() >= duration()) {
            play(IDLE, duration());
            media = null;
            broadcast(mediaStatus());
        }
    }

    /** Sets the state and position, and plans the end of playback */
    private void play(int newState, long at) {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        state = newState;
        position = at;
        startedAt = System.currentTimeMillis();
        if (state == PLAYING && duration() < Long.MAX_VALUE) {
            pending = clock.schedule(this::ended, duration() - at, TimeUnit.MILLISECONDS);
        }
    }

    private long duration() {
        return media != null ? length : Long.MAX_VALUE;
    }

    private void stopApp() {
        appId = null;
        sessionId = null;
        media = null;
        play(IDLE, 0);
    }

    private void fetchTracks(JSONArray ids) {
        JSONArray tracks;
        synchronized (this) {
            tracks = media == null ? null : media.optJSONArray("tracks");
        }
        for (int n = 0; tracks != null && ids != null && n < tracks.length(); n++) {
            JSONObject track = tracks.optJSONObject(n);
            for (int i = 0; i < ids.length(); i++) {
                if (track.optLong("trackId") == ids.optLong(i)) {
                    fetch(track.optString("contentId"));
                }
            }
        }
    }

    private Fetch fetch(String url) {
        Fetch fetch = Fetch.get(url);
        synchronized (this) {
            fetches.add(fetch);
        }
        return fetch;
    }

    private JSONObject receiverStatus() {
        return message("RECEIVER_STATUS", "volume", volume, "muted", muted);
    }

    private JSONObject mediaStatus() {
        return message("MEDIA_STATUS", "namespace", MEDIA_NAMESPACE, "playerState", state,
                "position", getPosition());
    }

    private static JSONObject message(String type, Object... fields) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int n = 0; n < fields.length; n += 2) {
                message.put((String) fields[n], fields[n + 1]);
            }
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void broadcast(JSONObject message) {
        for (OutputStream out : senders) {
            send(out, message);
        }
    }

    private static void send(OutputStream out, JSONObject message) {
        try {
            synchronized (out) {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // The sender is gone; its reader drops it
        }
    }
}
