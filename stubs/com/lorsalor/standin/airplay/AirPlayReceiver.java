/*
 * Plain stand-in for an AirPlay receiver (none can be had here), started on loopback by the start
 * command and by the tests. It advertises "_airplay._tcp.local." through JmDNS on 127.0.0.1 with
 * the TXT records "model" and "features" (no "pw"), and answers the AirPlay HTTP requests:
 * PUT /photo, POST /play (it fetches the Content-Location, as a real receiver does), POST
 * /scrub?position=, GET /scrub (the fetched media's length, from its MP4 movie header, and the
 * position), POST /rate?value=, POST /stop, and POST /reverse, whose connection
 * is upgraded (101) and then carries the receiver's event POSTs (a plist "state": loading, playing,
 * paused or stopped) for the session that opened it. It keeps what it got for inspection.
 */
package com.lorsalor.standin.airplay;

import com.lorsalor.standin.Fetch;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayReceiver implements Closeable {
    private static final String TYPE = "_airplay._tcp.local.";

    private final ServerSocket server;
    private final JmDNS dns;
    private final List<Socket> sockets = new ArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "AirPlayReceiver events");
        thread.setDaemon(true);
        return thread;
    });
    private final List<String> requests = new ArrayList<>();
    /** Event connections by the X-Apple-Session-ID of their /reverse request. */
    private final Map<String, Socket> reverse = new HashMap<>();
    private byte[] photo;
    /** What the last /play fetched, when it got it. */
    private Fetch media;
    private String session;
    private String state = "stopped";
    private float rate;
    private double position;
    private long since;

    private AirPlayReceiver(String name) throws IOException {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(0, 10, loopback);
        final Thread acceptor = new Thread(this::accept, "AirPlayReceiver");
        acceptor.setDaemon(true);
        acceptor.start();
        dns = JmDNS.create(loopback, "airplay-" + UUID.randomUUID().toString().replace("-", ""));
        // Only "model" and "features" are published here, while real AirPlay receivers also put
        // other records such as "deviceid" and "srcvers" in their TXT.
        final Map<String, String> txt = new HashMap<>();
        txt.put("model", "StandIn1,1");
        txt.put("features", "0x5A7FFFF7,0x1E");
        dns.registerService(ServiceInfo.create(TYPE, name, server.getLocalPort(), 0, 0, txt));
    }

    /** Starts a receiver on 127.0.0.1 advertised under the given name. */
    public static AirPlayReceiver start(String name) throws IOException {
        return new AirPlayReceiver(name);
    }

    /** Request lines received so far, e.g. "POST /rate?value=0.0". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The last photo PUT. */
    public synchronized byte[] photo() {
        return photo;
    }

    /** What the last /play fetched from its Content-Location. */
    public synchronized byte[] media() {
        return media == null ? null : media.body;
    }

    public synchronized String state() {
        return state;
    }

    /** The viewer stops the video on the receiver itself. */
    public synchronized void stopPlayback() {
        setState("stopped", 0);
    }

    /** Leaves the network: the service is withdrawn, then every connection closed. */
    @Override
    public void close() throws IOException {
        dns.unregisterAllServices();
        dns.close();
        server.close();
        events.shutdownNow();
        synchronized (this) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = server.accept();
                synchronized (this) {
                    sockets.add(socket);
                }
                final Thread connection = new Thread(() -> serve(socket), "AirPlayReceiver connection");
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try {
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            Map<String, String> head;
            while ((head = readHead(in)) != null) {
                final String length = head.get("content-length");
                final byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
                for (int n = 0, r; n < body.length; n += r) {
                    if ((r = in.read(body, n, body.length - n)) < 0) {
                        throw new IOException("body cut short");
                    }
                }
                final String[] line = head.get("").split(" ");
                final String path = line[1];
                final String sessionId = head.get("x-apple-session-id");
                synchronized (this) {
                    requests.add(line[0] + " " + path);
                }
                if (path.equals("/reverse")) {
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\n"
                            + "Connection: Upgrade\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    socket.setSoTimeout(5000);
                    synchronized (this) {
                        reverse.put(sessionId, socket);
                    }
                    return;
                }
                String answer = null;
                synchronized (this) {
                    if (path.equals("/photo")) {
                        photo = body;
                        session = sessionId;
                    } else if (path.equals("/play")) {
                        session = sessionId;
                        final Map<String, String> values = parameters(new String(body, StandardCharsets.UTF_8));
                        final String start = values.get("Start-Position");
                        final Thread player = new Thread(() -> play(values.get("Content-Location"),
                                start == null ? 0 : Double.parseDouble(start)), "AirPlayReceiver play");
                        player.setDaemon(true);
                        player.start();
                    } else if (path.startsWith("/scrub?position=")) {
                        position = Double.parseDouble(path.substring(path.indexOf('=') + 1));
                        since = System.currentTimeMillis();
                    } else if (path.equals("/scrub")) {
                        answer = String.format(Locale.US, "duration: %f\nposition: %f",
                                media == null ? 0 : media.length(0) / 1000.0, position());
                    } else if (path.startsWith("/rate?value=")) {
                        final float value = Float.parseFloat(path.substring(path.indexOf('=') + 1));
                        setState(value > 0 ? "playing" : "paused", value);
                    } else if (path.equals("/stop")) {
                        setState("stopped", 0);
                    }
                }
                if (answer != null) {
                    // Sent chunked, a chunk per line, in one write
                    final int end = answer.indexOf('\n') + 1;
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/parameters\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + chunk(answer.substring(0, end)) + chunk(answer.substring(end)) + "0\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                out.flush();
            }
            socket.close();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Fetches the media like a real receiver, then plays it from the start position. */
    private void play(String location, double start) {
        synchronized (this) {
            setState("loading", 0);
        }
        // The whole body is downloaded before the state leaves "loading". A real receiver streams
        // the media with range requests and starts playing on partial data.
        final Fetch fetch = Fetch.get(location);
        final Fetch got = fetch.code == 200 ? fetch : null;
        synchronized (this) {
            media = got;
            position = start;
            setState(got == null ? "stopped" : "playing", got == null ? 0 : 1);
        }
    }

    private double position() {
        return position + rate * (System.currentTimeMillis() - since) / 1000.0;
    }

    /** Keeps the clock and reports a new state to the session's event connection. */
    private void setState(String newState, float newRate) {
        position = newState.equals("stopped") ? 0 : position();
        since = System.currentTimeMillis();
        rate = newRate;
        if (!newState.equals(state)) {
            state = newState;
            final Socket socket = session == null ? null : reverse.get(session);
            if (socket != null) {
                events.execute(() -> sendEvent(socket, newState));
            }
        }
    }

    private void sendEvent(Socket socket, String state) {
        final byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<dict>\n<key>category</key>\n<string>video</string>\n"
                + "<key>state</key>\n<string>" + state + "</string>\n</dict>\n</plist>\n")
                .getBytes(StandardCharsets.UTF_8);
        try {
            final OutputStream out = socket.getOutputStream();
            out.write(("POST /event HTTP/1.1\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: "
                    + body.length + "\r\nX-Apple-Session-ID: " + session + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            final Map<String, String> answer = readHead(socket.getInputStream());
            if (answer == null || !answer.get("").contains(" 200 ")) {
                throw new IOException("event refused");
            }
        } catch (IOException e) {
            synchronized (this) {
                reverse.values().remove(socket);
            }
        }
    }

    /** The request or status line under "", each header under its lower-case name; null at the end. */
    private static Map<String, String> readHead(InputStream in) throws IOException {
        final StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            text.append((char) c);
            if (c == '\n' && text.length() >= 4 && text.lastIndexOf("\r\n\r\n") == text.length() - 4) {
                final Map<String, String> head = new HashMap<>();
                final String[] lines = text.toString().split("\r\n");
                head.put("", lines[0]);
                for (int i = 1; i < lines.length; i++) {
                    final int colon = lines[i].indexOf(':');
                    head.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
                            lines[i].substring(colon + 1).trim());
                }
                return head;
            }
        }
        return null;
    }

    /** "Name: value" lines of a text/parameters body. */
    private static Map<String, String> parameters(String text) {
        final Map<String, String> values = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return values;
    }

    private static String chunk(String text) {
        return Integer.toHexString(text.length()) + "\r\n" + text + "\r\n";
    }
}
