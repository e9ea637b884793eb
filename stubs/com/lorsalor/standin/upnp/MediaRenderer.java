/*
 * Stand-in for a UPnP/DLNA MediaRenderer (a TV), which can't be had here. It runs on loopback
 * only: SSDP on 127.0.0.1:1900 answers M-SEARCH by unicast to the searcher and, as loopback has no
 * multicast, sends its NOTIFY ssdp:byebye by unicast to the searchers it has heard; an HTTP server
 * on 127.0.0.1 serves the device description, an icon and the SCPDs of AVTransport:1,
 * RenderingControl:1 and ConnectionManager:1, answers their SOAP actions, takes GENA
 * SUBSCRIBE/renew/UNSUBSCRIBE and sends NOTIFY with LastChange when its state changes. On Play it
 * fetches the media URI it was given, as a real renderer does, and keeps what it fetched.
 *
 *   MediaRenderer tv = new MediaRenderer("Living Room TV");
 *   tv.sink = "http-get:*:video/mp4:*";   // the media kinds it takes (GetProtocolInfo Sink)
 *   tv.start();  ...  tv.stop();
 */
package com.lorsalor.standin.upnp;

import com.lorsalor.standin.Fetch;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Acts as a DLNA renderer on loopback. SSDP replies and GENA NOTIFYs go out from its own sockets,
 * and SOAP control and event subscriptions come in through one HTTP server. A synchronized state
 * (state, uri, position) sits between them, and changed pushes each change to subscribers. Unlike
 * a real renderer it plays nothing: the position is wall-clock time since Play, clamped to a
 * duration read from the metadata's duration attribute.
 */
public class MediaRenderer {
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String SERVICE = "urn:schemas-upnp-org:service:";
    private static final String[] SERVICES = {"AVTransport", "RenderingControl", "ConnectionManager"};
    private static final String ID = "A_ARG_TYPE_InstanceID";

    /** Actions as "Name In=RelatedVariable >Out=RelatedVariable ..."; variables as "name type [events] [min max]". */
    private static final String[] AVT_ACTIONS = {
            "SetAVTransportURI InstanceID=" + ID + " CurrentURI=AVTransportURI CurrentURIMetaData=AVTransportURIMetaData",
            "GetTransportInfo InstanceID=" + ID + " >CurrentTransportState=TransportState"
                    + " >CurrentTransportStatus=TransportStatus >CurrentSpeed=TransportPlaySpeed",
            "GetPositionInfo InstanceID=" + ID + " >Track=CurrentTrack >TrackDuration=CurrentTrackDuration"
                    + " >TrackMetaData=CurrentTrackMetaData >TrackURI=CurrentTrackURI"
                    + " >RelTime=RelativeTimePosition >AbsTime=AbsoluteTimePosition",
            "Play InstanceID=" + ID + " Speed=TransportPlaySpeed",
            "Stop InstanceID=" + ID,
            "Seek InstanceID=" + ID + " Unit=A_ARG_TYPE_SeekMode Target=A_ARG_TYPE_SeekTarget",
            "Pause InstanceID=" + ID};
    private static final String[] AVT_VARIABLES = {ID + " ui4", "AVTransportURI string",
            "AVTransportURIMetaData string", "TransportState string", "TransportStatus string",
            "TransportPlaySpeed string", "CurrentTrack ui4", "CurrentTrackDuration string",
            "CurrentTrackMetaData string", "CurrentTrackURI string", "RelativeTimePosition string",
            "AbsoluteTimePosition string", "A_ARG_TYPE_SeekMode string", "A_ARG_TYPE_SeekTarget string",
            "LastChange string events"};
    private static final String[] RCS_ACTIONS = {
            "GetVolume InstanceID=" + ID + " Channel=A_ARG_TYPE_Channel >CurrentVolume=Volume",
            "SetVolume InstanceID=" + ID + " Channel=A_ARG_TYPE_Channel DesiredVolume=Volume",
            "GetMute InstanceID=" + ID + " Channel=A_ARG_TYPE_Channel >CurrentMute=Mute",
            "SetMute InstanceID=" + ID + " Channel=A_ARG_TYPE_Channel DesiredMute=Mute"};
    private static final String[] RCS_VARIABLES = {ID + " ui4", "A_ARG_TYPE_Channel string",
            "Volume ui2 - 0 100", "Mute boolean", "LastChange string events"};
    private static final String[] CM_ACTIONS = {
            "GetProtocolInfo >Source=SourceProtocolInfo >Sink=SinkProtocolInfo"};
    private static final String[] CM_VARIABLES = {"SourceProtocolInfo string events", "SinkProtocolInfo string events"};

    private static class Subscription {
        final String service;
        final String callback;
        long expires;
        int seq;

        Subscription(String service, String callback) {
            this.service = service;
            this.callback = callback;
        }
    }

    /** The protocols it plays: the Sink that GetProtocolInfo returns. */
    public volatile String sink = "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:video/mp4:*,"
            + "http-get:*:video/x-matroska:*,http-get:*:audio/mpeg:*";
    /** Whether its AVTransport offers Pause; without it a control point pauses by Stop and Seek. */
    public volatile boolean pause = true;
    /** The TIMEOUT it grants a subscription, e.g. "Second-2"; null grants the one asked for. */
    public volatile String timeout;
    /** The SOAP actions and GENA requests it took, in order, e.g. "Play", "SUBSCRIBE AVTransport". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The media it fetched, in order. */
    public final List<Fetch> fetched = Collections.synchronizedList(new ArrayList<Fetch>());

    private final String friendlyName;
    private final String udn;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final LinkedHashSet<SocketAddress> controlPoints = new LinkedHashSet<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private DatagramSocket ssdp;
    private HttpServer http;
    private ExecutorService events;

    private String state = "NO_MEDIA_PRESENT";
    private String status = "OK";
    private String uri = "";
    private String metadata = "";
    private int duration;
    private long position;
    private long playingSince;
    private int volume = 20;
    private boolean mute;
    private String lastUri;
    private String lastMetadata;

    public MediaRenderer(String friendlyName) {
        this.friendlyName = friendlyName;
        udn = "uuid:" + UUID.nameUUIDFromBytes(friendlyName.getBytes(StandardCharsets.UTF_8));
    }

    public void start() throws IOException {
        events = Executors.newSingleThreadExecutor(daemon("renderer events"));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(daemon("renderer http")));
        http.start();
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(loopback, 1900));
        // No ssdp:alive is ever sent, at start or later. A real UPnP device announces itself by
        // multicast and announces again before max-age runs out, but here a control point finds it
        // only through M-SEARCH.
        daemon("renderer ssdp").newThread(this::receiveSsdp).start();
    }

    /** Says ssdp:byebye to the control points it has heard from, then closes. */
    public void stop() {
        for (String type : new String[]{"upnp:rootdevice", DEVICE_TYPE}) {
            sendSsdp(null, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + type
                    + "\r\nNTS: ssdp:byebye\r\nUSN: " + udn + "::" + type + "\r\n\r\n");
        }
        ssdp.close();
        http.stop(0);
        events.shutdown();
    }

    public synchronized String getTransportState() {
        return state;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return mute;
    }

    /** The DIDL-Lite metadata given with the current URI. */
    public synchronized String getMetadata() {
        return metadata;
    }

    /** Seconds into the current media. */
    public synchronized int getPosition() {
        return (int) (currentPosition() / 1000);
    }

    /** Changes the transport state as its own remote control would, and tells subscribers. */
    public synchronized void setTransportState(String newState) {
        position = currentPosition();
        playingSince = System.currentTimeMillis();
        state = newState;
        changed("AVTransport");
    }

    // SSDP

    private void receiveSsdp() {
        final byte[] buffer = new byte[2048];
        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!ssdp.isClosed()) {
            try {
                packet.setLength(buffer.length);
                ssdp.receive(packet);
                final String message = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                final String st = header(message, "ST");
                if (!message.startsWith("M-SEARCH") || st == null) {
                    continue;
                }
                synchronized (controlPoints) {
                    controlPoints.add(packet.getSocketAddress());
                }
                // Only the root device, the UDN and the device type are answered, and each reply
                // goes out at once. A real device also answers searches for each of its service
                // types, sends one more reply per service type for ssdp:all, and spreads its
                // replies over a random delay up to MX.
                for (String type : new String[]{"upnp:rootdevice", udn, DEVICE_TYPE}) {
                    if (st.equals(type) || st.equals("ssdp:all")) {
                        sendSsdp(packet.getSocketAddress(), "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                                + "LOCATION: " + base() + "/description.xml\r\nSERVER: Linux/5 UPnP/1.0 StandIn/1.0\r\n"
                                + "ST: " + type + "\r\nUSN: " + (type.equals(udn) ? udn : udn + "::" + type) + "\r\n\r\n");
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** To one address, or to every control point heard from when to is null. */
    private void sendSsdp(SocketAddress to, String message) {
        final byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
        final List<SocketAddress> targets = new ArrayList<>();
        synchronized (controlPoints) {
            targets.addAll(to == null ? controlPoints : Collections.singleton(to));
        }
        for (SocketAddress target : targets) {
            try {
                ssdp.send(new DatagramPacket(bytes, bytes.length, target));
            } catch (IOException e) {
                // that control point is gone
            }
        }
    }

    // HTTP

    private String base() {
        return "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        final String service = path.split("/").length > 1 ? path.split("/")[1] : "";
        try {
            if (path.equals("/description.xml")) {
                reply(exchange, 200, "text/xml; charset=\"utf-8\"", description().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/icon.png")) {
                reply(exchange, 200, "image/png", icon());
            } else if (path.endsWith("/scpd.xml")) {
                reply(exchange, 200, "text/xml; charset=\"utf-8\"", scpd(service).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/control") && method.equals("POST")) {
                control(exchange, service);
            } else if (path.endsWith("/event")) {
                event(exchange, service, method);
            } else {
                reply(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }

    private String description() {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE_TYPE
                + "</deviceType><friendlyName>" + escape(friendlyName) + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                + "<modelName>Stand-in Renderer</modelName><UDN>" + udn + "</UDN><iconList><icon><mimetype>image/png"
                + "</mimetype><width>48</width><height>48</height><depth>24</depth><url>/icon.png</url></icon></iconList>"
                + "<serviceList>");
        for (String service : SERVICES) {
            xml.append("<service><serviceType>").append(SERVICE).append(service).append(":1</serviceType><serviceId>")
                    .append("urn:upnp-org:serviceId:").append(service).append("</serviceId><SCPDURL>/").append(service)
                    .append("/scpd.xml</SCPDURL><controlURL>/").append(service).append("/control</controlURL><eventSubURL>/")
                    .append(service).append("/event</eventSubURL></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private static byte[] icon() throws IOException {
        final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, x < 4 || y < 4 || x > 43 || y > 35 ? 0x202020 : 0x3060c0);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private String scpd(String service) {
        final String[] actions = service.equals("AVTransport") ? AVT_ACTIONS
                : service.equals("RenderingControl") ? RCS_ACTIONS : CM_ACTIONS;
        final String[] variables = service.equals("AVTransport") ? AVT_VARIABLES
                : service.equals("RenderingControl") ? RCS_VARIABLES : CM_VARIABLES;
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String action : actions) {
            final String[] parts = action.split(" ");
            if (parts[0].equals("Pause") && !pause) {
                continue;
            }
            xml.append("<action><name>").append(parts[0]).append("</name><argumentList>");
            for (int i = 1; i < parts.length; i++) {
                final boolean out = parts[i].startsWith(">");
                final String[] argument = parts[i].substring(out ? 1 : 0).split("=");
                xml.append("<argument><name>").append(argument[0]).append("</name><direction>").append(out ? "out" : "in")
                        .append("</direction><relatedStateVariable>").append(argument[1]).append("</relatedStateVariable></argument>");
            }
            xml.append("</argumentList></action>");
        }
        xml.append("</actionList><serviceStateTable>");
        for (String variable : variables) {
            final String[] parts = variable.split(" ");
            xml.append("<stateVariable sendEvents=\"").append(parts.length > 2 && parts[2].equals("events") ? "yes" : "no")
                    .append("\"><name>").append(parts[0]).append("</name><dataType>").append(parts[1]).append("</dataType>");
            if (parts.length > 4) {
                xml.append("<allowedValueRange><minimum>").append(parts[3]).append("</minimum><maximum>").append(parts[4])
                        .append("</maximum><step>1</step></allowedValueRange>");
            }
            xml.append("</stateVariable>");
        }
        return xml.append("</serviceStateTable></scpd>").toString();
    }

    // SOAP

    private void control(HttpExchange exchange, String service) throws IOException {
        final Map<String, String> args = new LinkedHashMap<>();
        String action;
        try (InputStream in = exchange.getRequestBody()) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Element body = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Node node = body.getFirstChild();
            while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
            action = node.getLocalName();
            for (Node arg = node.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
                if (arg.getNodeType() == Node.ELEMENT_NODE) {
                    args.put(arg.getLocalName(), arg.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        requests.add(action);
        final Map<String, String> out = new LinkedHashMap<>();
        String error;
        try {
            error = act(service, action, args, out);
        } catch (RuntimeException e) {
            error = "402 Invalid Args";
        }
        if (error != null) {
            fault(exchange, Integer.parseInt(error.substring(0, 3)), error.substring(4));
            return;
        }
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + SERVICE + service + ":1\">");
        for (Map.Entry<String, String> value : out.entrySet()) {
            xml.append('<').append(value.getKey()).append('>').append(escape(value.getValue()))
                    .append("</").append(value.getKey()).append('>');
        }
        xml.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\"?>\n<s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Carries out one action; returns null, or the UPnP error as "code description".
     */
    private synchronized String act(String service, String action, Map<String, String> in, Map<String, String> out) {
        // Neither the service nor the InstanceID is checked, so every control URL takes every
        // action in this switch. A real renderer answers 401 Invalid Action for an action its
        // service does not define, and it rejects an unknown InstanceID.
        switch (action) {
            case "GetProtocolInfo":
                out.put("Source", "");
                out.put("Sink", sink);
                return null;
            case "GetVolume":
                out.put("CurrentVolume", Integer.toString(volume));
                return null;
            case "GetMute":
                out.put("CurrentMute", mute ? "1" : "0");
                return null;
            case "SetVolume":
                final int desired = Integer.parseInt(in.get("DesiredVolume").trim());
                if (desired < 0 || desired > 100) {
                    return "601 Argument Value Out of Range";
                }
                volume = desired;
                changed(service);
                return null;
            case "SetMute":
                mute = in.get("DesiredMute").trim().matches("1|true|yes");
                changed(service);
                return null;
            case "GetTransportInfo":
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", status);
                out.put("CurrentSpeed", "1");
                return null;
            case "GetPositionInfo":
                out.put("Track", uri.isEmpty() ? "0" : "1");
                out.put("TrackDuration", time(duration * 1000L));
                out.put("TrackMetaData", metadata);
                out.put("TrackURI", uri);
                out.put("RelTime", time(currentPosition()));
                out.put("AbsTime", time(currentPosition()));
                return null;
            case "SetAVTransportURI":
                uri = in.get("CurrentURI");
                metadata = in.get("CurrentURIMetaData");
                final Matcher match = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)").matcher(metadata);
                duration = match.find() ? Integer.parseInt(match.group(1)) * 3600
                        + Integer.parseInt(match.group(2)) * 60 + Integer.parseInt(match.group(3)) : 0;
                position = 0;
                playingSince = System.currentTimeMillis();
                if (state.equals("PLAYING")) {
                    fetch(uri);
                } else {
                    state = "STOPPED";
                }
                changed(service);
                return null;
            case "Play":
                // Speed is ignored and is always taken as 1, where a real renderer may refuse a
                // speed it does not support.
                if (uri.isEmpty()) {
                    return "701 Transition not available";
                }
                if (state.equals("STOPPED")) {
                    state = "TRANSITIONING";
                    fetch(uri);
                } else if (state.equals("PAUSED_PLAYBACK")) {
                    state = "PLAYING";
                }
                playingSince = System.currentTimeMillis();
                changed(service);
                return null;
            case "Pause":
                if (!pause || !state.equals("PLAYING")) {
                    return pause ? "701 Transition not available" : "401 Invalid Action";
                }
                position = currentPosition();
                state = "PAUSED_PLAYBACK";
                changed(service);
                return null;
            case "Stop":
                if (!uri.isEmpty()) {
                    position = 0;
                    state = "STOPPED";
                    changed(service);
                }
                return null;
            case "Seek":
                // Only a whole H:MM:SS target is taken. A target with a fraction, such as
                // 0:01:30.500, which REL_TIME allows, fails matches() and gets 710 here.
                final Matcher target = Pattern.compile("(\\d+):(\\d+):(\\d+)").matcher(in.get("Target"));
                if (!"REL_TIME".equals(in.get("Unit")) || !target.matches()) {
                    return "710 Seek mode not supported";
                }
                final long seconds = Long.parseLong(target.group(1)) * 3600 + Long.parseLong(target.group(2)) * 60
                        + Long.parseLong(target.group(3));
                if (uri.isEmpty() || duration > 0 && seconds > duration) {
                    return "711 Illegal seek target";
                }
                position = seconds * 1000;
                playingSince = System.currentTimeMillis();
                return null;
            default:
                return "401 Invalid Action";
        }
    }

    private long currentPosition() {
        final long now = position + (state.equals("PLAYING") ? System.currentTimeMillis() - playingSince : 0);
        return duration > 0 ? Math.min(now, duration * 1000L) : now;
    }

    private static String time(long millis) {
        final long seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Fetches the media as a renderer does, then plays it, or stops with an error if it can't. */
    private void fetch(final String media) {
        daemon("renderer fetch").newThread(() -> {
            final Fetch fetch = Fetch.get(media, "getcontentFeatures.dlna.org", "1", "transferMode.dlna.org", "Streaming");
            fetched.add(fetch);
            synchronized (MediaRenderer.this) {
                if (media.equals(uri)) {
                    status = fetch.code == 200 ? "OK" : "ERROR_OCCURRED";
                    state = fetch.code == 200 ? "PLAYING" : "STOPPED";
                    playingSince = System.currentTimeMillis();
                    changed("AVTransport");
                }
            }
        }).start();
    }

    // GENA

    private void event(HttpExchange exchange, String service, String method) throws IOException {
        final String sid = exchange.getRequestHeaders().getFirst("SID");
        final String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
        final String asked = exchange.getRequestHeaders().getFirst("TIMEOUT");
        Subscription subscription;
        synchronized (this) {
            subscription = sid == null ? null : subscriptions.get(sid);
        }
        if (method.equals("SUBSCRIBE") && sid == null && callback != null
                && "upnp:event".equals(exchange.getRequestHeaders().getFirst("NT"))) {
            requests.add("SUBSCRIBE " + service);
            subscription = new Subscription(service, callback.replaceAll("^<|>.*$", ""));
            final String newSid = "uuid:" + UUID.randomUUID();
            final String granted = grant(subscription, asked);
            synchronized (this) {
                subscriptions.put(newSid, subscription);
            }
            exchange.getResponseHeaders().set("SID", newSid);
            exchange.getResponseHeaders().set("TIMEOUT", granted);
            reply(exchange, 200, null, null);
            sendEvent(newSid, subscription);
        } else if (subscription == null || !subscription.service.equals(service)) {
            reply(exchange, 412, null, null);
        } else if (method.equals("SUBSCRIBE")) {
            requests.add("RENEW " + service);
            exchange.getResponseHeaders().set("SID", sid);
            exchange.getResponseHeaders().set("TIMEOUT", grant(subscription, asked));
            reply(exchange, 200, null, null);
        } else if (method.equals("UNSUBSCRIBE")) {
            requests.add("UNSUBSCRIBE " + service);
            synchronized (this) {
                subscriptions.remove(sid);
            }
            reply(exchange, 200, null, null);
        } else {
            reply(exchange, 405, null, null);
        }
    }

    private String grant(Subscription subscription, String asked) {
        final String granted = timeout != null ? timeout : asked != null ? asked : "Second-1800";
        final Matcher seconds = Pattern.compile("Second-(\\d+)").matcher(granted);
        subscription.expires = seconds.matches() ? System.currentTimeMillis() + Long.parseLong(seconds.group(1)) * 1000
                : Long.MAX_VALUE;
        return granted;
    }

    /** The service's state changed: every live subscriber to it gets a NOTIFY. */
    private synchronized void changed(String service) {
        for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
            if (entry.getValue().service.equals(service)) {
                sendEvent(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized void sendEvent(final String sid, final Subscription subscription) {
        if (subscription.expires < System.currentTimeMillis()) {
            return;
        }
        final StringBuilder change = new StringBuilder();
        if (subscription.service.equals("AVTransport")) {
            change.append("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">")
                    .append("<TransportState val=\"").append(state).append("\"/><TransportStatus val=\"").append(status)
                    .append("\"/>");
            // lastUri and lastMetadata are shared by all subscribers. So if the URI and metadata
            // were already sent to one subscriber, the first event of a later subscriber lacks
            // them. A real device's initial event carries every evented variable.
            if (!uri.equals(lastUri) || !metadata.equals(lastMetadata)) {
                change.append("<AVTransportURI val=\"").append(escape(uri)).append("\"/><CurrentTrackURI val=\"")
                        .append(escape(uri)).append("\"/><CurrentTrackMetaData val=\"").append(escape(metadata)).append("\"/>");
                lastUri = uri;
                lastMetadata = metadata;
            }
        } else if (subscription.service.equals("RenderingControl")) {
            change.append("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">")
                    .append("<Volume channel=\"Master\" val=\"").append(volume).append("\"/><Mute channel=\"Master\" val=\"")
                    .append(mute ? 1 : 0).append("\"/>");
        } else {
            // A ConnectionManager subscription gets no event at all, not even the initial one,
            // although its SCPD marks both protocol-info variables as evented. A real device sends
            // their values on subscribing.
            return;
        }
        change.append("</InstanceID></Event>");
        final byte[] body = ("<?xml version=\"1.0\"?>\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>"
                + "<LastChange>" + escape(change.toString()) + "</LastChange></e:property></e:propertyset>")
                .getBytes(StandardCharsets.UTF_8);
        final int seq = subscription.seq++;
        events.execute(() -> {
            try {
                final URL url = new URL(subscription.callback);
                try (Socket socket = new Socket(url.getHost(), url.getPort())) {
                    socket.setSoTimeout(5000);
                    final ByteArrayOutputStream request = new ByteArrayOutputStream();
                    request.write(("NOTIFY " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + url.getPort()
                            + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: "
                            + sid + "\r\nSEQ: " + seq + "\r\nCONTENT-LENGTH: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    request.write(body);
                    final OutputStream out = socket.getOutputStream();
                    out.write(request.toByteArray());
                    out.flush();
                    socket.getInputStream().read();
                }
            } catch (IOException e) {
                // the subscriber is gone; its subscription runs out
            }
        });
    }

    // helpers

    private static String header(String message, String name) {
        final Matcher value = Pattern.compile("(?im)^" + name + ":[ \t]*(.*?)\\s*$").matcher(message);
        return value.find() ? value.group(1) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return runnable -> {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
