/*
 * Drives a UPnP media renderer over SOAP through its AVTransport and RenderingControl services.
 * create checks the transport service detail and picks a subclass by whether the device offers a
 * Pause action. The constructor fetches the initial transport state and volume, subscribes to both
 * services on one single-thread scheduler, and listens for TransportState, CurrentTrackMetaData,
 * Mute and Volume events. Commands such as setSource, setPosition, stop, setVolume and setMute
 * first call ensureServiceState so cached values are present, then send actions with InstanceID 0.
 * Events arriving in onVariableChanged are forwarded to the ListenerList, wake a thread blocked in
 * waitForTransportState and keep savedPosition in step with pauses. release sends Stop and tears
 * down; releaseResources tears down without Stop and also runs when the registry reports this
 * device removed.
 */
package com.lorsalor.upnp;

import android.content.Context;

import com.lorsalor.gallerycast.ListenerList;
import com.lorsalor.gallerycast.MediaStream;
import com.lorsalor.gallerycast.PlaybackListener;
import com.lorsalor.gallerycast.PositionMonitor;
import com.lorsalor.gallerycast.R;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.upnp.device.DeviceInfo;
import com.lorsalor.upnp.device.DeviceInfoManager;
import com.lorsalor.upnp.device.DeviceService;
import com.lorsalor.soap.ContentLengthSoapClient;
import com.lorsalor.soap.SoapActionRequest;
import com.lorsalor.soap.SoapCallback;
import com.lorsalor.soap.SoapClient;
import com.lorsalor.upnp.error.UpnpException;
import com.lorsalor.source.model.NamedItem;
import com.lorsalor.upnp.model.StateVariable;
import com.lorsalor.upnp.model.Subscription;
import com.lorsalor.upnp.model.VariableListener;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.util.Durations;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

/**
 * Implements the MediaStream interface for UPnP Protocol.
 */
public abstract class UpnpPlayer implements MediaStream, DeviceInfoManager.DeviceListener,
        VariableListener {
    /**
     * Built once in the constructor and reused by every GetPositionInfo request in getPosition.
     */
    protected final LocalizedSoapErrorParser positionErrorHelper;
    protected final Context context;
    /**
     * Monitors the playback position.
     */
    protected final PositionMonitor notifier;
    /**
     * One thread shared by both Subscription.start calls; shut down with shutdownNow in
     * releaseResources.
     */
    private final ScheduledExecutorService executor;
    protected final DeviceInfoManager registry;
    protected final ListenerList listeners = new ListenerList();
    /**
     * Also acts as the connected flag: release and releaseResources tear down only while it is
     * non-null, releaseResources sets it to null, getPosition then returns 0 and
     * refreshTransportInfo throws.
     */
    protected Subscription transportService;
    protected Subscription renderingService;
    protected ProtocolRenderer server;
    /**
     * Seconds captured when a pause is reported, or -1 when none is saved; while paused,
     * getPosition returns it without asking the renderer.
     */
    protected int savedPosition = -1;
    private Subscription subscription;
    /**
     * Thread waiting for a transport state change; interrupted when the
     * state changes.
     */
    private Thread waitingThread;
    private final DeviceInfo device;
    /** Used to provide a list of supported media formats. */
    private Map<Integer, List<String>> sinkProtocols = new HashMap<Integer, List<String>>();
    /** Sink protocol prefixes, indexed by media type. */
    final static String[] SINK_PREFIXES = { "http-get:*:audio/", "http-get:*:image/", "http-get:*:video/"};

    /**
     * Indicates if we can call SetAVTransportURI while playing or not.
     */
    private boolean canSetUriWhilePlaying = true;

    protected UpnpPlayer(final DeviceInfo device, final Context context,
            final ProtocolRenderer server, final Subscription transportService,
            final DeviceInfoManager registry) throws IOException {
        executor = Executors.newScheduledThreadPool(1);
        notifier = new PositionMonitor(this, listeners);

        this.device = device;
        this.context = context;
        this.transportService = transportService;
        this.server = server;

        this.registry = registry;
        // Registered so that onDeviceRemoved can release this player when the registry drops the
        // renderer.
        this.registry.addListener(this);
        final DeviceService summary = device
                .getServiceSummary("urn:schemas-upnp-org:service:RenderingControl:1");
        renderingService = new Subscription(summary,
                device.url, server.getNotifyHandler());
        // canSetVolume, getVolumeVariable and getVolumeRange read this detail, so construction fails
        // without it.
        if (summary.getServiceDetail() == null) {
            throw new UpnpException(context
                    .getString(R.String.remoteConnectionFailed),
                    new RuntimeException("Failed to get control service detail"));
        }

        /*
         * Get initial state of the transport.
         */
        refreshTransportInfo();
        // canSetVolume reads the RenderingControl service detail, so it may be called only after
        // the null check above has passed.
        if (canSetVolume()) {
            // don't query if device can't handle GetVolume
            queryVolume();
        }

        /*
         * Listen for transport, track, mute and volume changes.
         */
        transportService.addListener("TransportState", this);
        transportService.addListener("CurrentTrackMetaData", this);
        // Both subscriptions start on the same single-thread executor, so their scheduled work
        // runs one task at a time.
        transportService.start(executor);

        renderingService.addListener("Mute", this);
        renderingService.addListener("Volume", this);
        renderingService.start(executor);

        positionErrorHelper = new LocalizedSoapErrorParser(
                R.String.remotePositionFailed, this.context);
    }

    /**
     * Throws UpnpException when the AVTransport detail cannot be fetched; otherwise returns
     * PauseSession if the device lists a Pause action and PausedTransport if it does not.
     */
    public static MediaStream create(final DeviceInfo device,
            final Context context, final ProtocolRenderer server,
            final DeviceInfoManager registry) throws IOException {
        final DeviceService summary = device
                .getServiceSummary("urn:schemas-upnp-org:service:AVTransport:1");
        final Subscription transportService = new Subscription(summary,
                device.url, server.getNotifyHandler());

        if (summary.getServiceDetail(true) == null) {
            throw new UpnpException(context
                    .getString(R.String.remoteConnectionFailed),
                    new RuntimeException(
                            "Failed to get transport service detail"));
        }
        if (transportService.hasAction("Pause")) {
            return new PauseSession(device, context, server, transportService,
                    registry);
        } else {
            return new PausedTransport(device, context, server,
                    transportService, registry);
        }
    }

    @Override
    public void addListener(final PlaybackListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(final PlaybackListener listener) {
        return listeners.removeListener(listener);
    }

    /**
     * Perform the SOAP operations to correctly set the song.
     *
     * @param item the media to play
     * @throws IOException
     */
    @Override
    public void setSource(final MediaDetails item) throws IOException {
        // State is refreshed first so getPlaybackState below sees a current TransportState.
        ensureServiceState();
        /*
         * Check if current track matches new track. If it does not match, set
         * transport URI and play.
         */
        final MediaDetails track = getSource();
        // Snapshot of the state code from getPlaybackState (1 playing, 0 stopped or no media, 2 paused,
        // -1 other). All branches below use this value, which is taken before any Stop.
        final int state = getPlaybackState();
        // A different or unknown track needs a new transport URI. For the same track, only a
        // stopped state (0) or a paused state (2) leads to Play; with state 1 or -1 nothing is
        // sent.
        if (track == null || !track.equals(item)) {
            final HashMap<String, String> args = createArgs();
            // Both the resource URI and its DIDL metadata are built for the local address reported
            // by the transport subscription.
            final InetAddress localAddress = transportService.getLocalAddress();
            final String uri = server.getResourceUri(item, localAddress, item.getName());
            args.put("CurrentURI", uri);
            args.put("CurrentURIMetaData",
                    DidlWriter.toDidl(item, server, localAddress, uri));

            /*
             * Set AV Transport URI. If the device reports a fault, stop
             * before setting the URI from now on.
             */
            final LocalizedSoapErrorParser helper = new LocalizedSoapErrorParser(
                    R.String.remotePlaySetUrlFailed, context);
            // The flag stays true until the device answers SetAVTransportURI with a fault, so only
            // the first failing call pays for the extra round trip.
            if (canSetUriWhilePlaying) {
                try {
                    final SoapClient client = new SoapClient(helper);
                    client.sendRequest("SetAVTransportURI", args,
                            transportService.getService(), false);
                } catch (final UpnpException e) {
                    // Only a fault returned by the device, carried as a NamedItem cause, switches
                    // to stop-first mode. In that case the URI is sent again after Stop below. Any
                    // other failure reaches the caller, and Play is not sent.
                    if (e.getCause() instanceof NamedItem) {
                        canSetUriWhilePlaying = false;
                        final NamedItem error = (NamedItem) e.getCause();
                        Logger.getLogger(ServerNames.serverName).fine(
                                "Call to setTransportUri while playing failed.  Will "
                                        + "call STOP first from now on: "
                                        + error.getErrorCode());
                    } else {
                        throw e;
                    }
                }
            }
            /*
             * Try calling stop and set again if we got an error earlier.
             */
            if (!canSetUriWhilePlaying) {
                // stop waits out TRANSITIONING and sends Stop only when playing or paused.
                stop();
                final SoapClient client = new SoapClient(helper);
                client.sendRequest("SetAVTransportURI", args,
                        transportService.getService(), false);
            } else if (state == 1) {
                return;
            }

            play(args);
        } else if (state != 1) {
            if (state == 0 || state == 2) {
                final HashMap<String, String> args = createArgs();
                play(args);
            }
        }
    }

    /**
     * savedPosition is cleared before Play and restored if Play fails, so a failed resume keeps
     * the paused position for getPosition.
     */
    protected void play(final HashMap<String, String> args) throws IOException {
        args.put("Speed", "1");
        final int savedPosition = this.savedPosition;
        this.savedPosition = -1;
        try {
            final LocalizedSoapErrorParser helper = new LocalizedSoapErrorParser(
                    R.String.remotePlayFailed, context);
            final SoapClient client = new SoapClient(helper);
            client.sendRequest("Play", args, transportService.getService(),
                    true);
        } catch (final IOException e) {
            this.savedPosition = savedPosition;
            throw e;

        }
    }

    protected boolean isPaused() {
        // With no transport service the player counts as paused.
        return transportService != null ? "PAUSED_PLAYBACK"
                .equals(transportService.getStateValue("TransportState"))
                : true;
    }

    protected void resetPosition() {
        savedPosition = -1;
    }

    /**
     * An IOException from getPosition is swallowed and leaves the previous savedPosition in place.
     */
    protected void updatePosition() {
        try {
            savedPosition = getPosition();
        } catch (final IOException e) {
        }
    }

    protected void clearPosition() {
        savedPosition = -1;
    }

    protected int getSavedPosition() {
        return savedPosition;
    }

    /**
     * Returns a transport state code: 1 PLAYING, 0 STOPPED or NO_MEDIA_PRESENT, 2
     * PAUSED_PLAYBACK. Anything else gives -1, including TRANSITIONING or no value yet.
     */
    @Override
    public int getPlaybackState() {
        // The starting value 2 stands whenever isPaused is true. Otherwise the state string picks
        // 0, 1 or -1; TRANSITIONING, for example, gives -1.
        int playing = 2;
        final String state = transportService.getStateValue("TransportState");
        if (!isPaused()) {
            if ("NO_MEDIA_PRESENT".equals(state)) {
                playing = 0;
            } else if ("STOPPED".equals(state)) {
                playing = 0;
            } else if ("PLAYING".equals(state)) {
                playing = 1;
            } else if (!"PAUSED_PLAYBACK".equals(state)) {
                playing = -1;
            }
        }
        return playing;
    }

    @Override
    public MediaDetails getSource() {
        MediaDetails track = null;
        // Read from the cached subscription state; until the renderer has reported a track URI,
        // the source is null.
        final String uriStr = transportService.getStateValue("CurrentTrackURI");
        if (uriStr != null) {
            try {
                final URI uri = new URI(uriStr);
                final String host = uri.getHost();
                // A URI on this server's port at the subscription's local address names one of our
                // own resources, so its details are decoded from the URI. Any other URI falls back
                // to parsing the DIDL in CurrentURIMetaData.
                if (uri.getPort() == server.getPort()
                        && transportService.getLocalAddress().getHostAddress().equals(host)) {
                    track = server.parseDetails(uri);
                } else {
                    track = DidlWriter.parseNode(transportService
                            .getStateValue("CurrentURIMetaData"));
                }
            } catch (final URISyntaxException e) {
                // Ignore
            }
        }
        return track;
    }

    @Override
    public void setPosition(final int timeMillis) throws IOException {
        ensureServiceState();
        final HashMap<String, String> args = createArgs();
        // Target is sent as hh:mm:ss, built from the first three parts that Durations.formatParts
        // returns, with Unit REL_TIME.
        final String[] tm = Durations.formatParts(timeMillis * 1000);
        args.put("Unit", "REL_TIME");
        args.put("Target", tm[0] + ":" + tm[1] + ":" + tm[2]);
        final LocalizedSoapErrorParser helper = new LocalizedSoapErrorParser(
                R.String.remoteSeekFailed, context);
        final SoapClient client = new SoapClient(helper);
        client.sendRequest("Seek", args, transportService.getService(), false);
    }

    @Override
    public void stop() throws IOException {
        ensureServiceState();
        // A 2000 ms timeout with no target state only waits out TRANSITIONING; a renderer still
        // transitioning at the deadline makes stop throw before any Stop is sent.
        waitForTransportState(2000, null);
        final int playing = getPlaybackState();
        // Stop is sent only when playing (1) or paused (2); stopped, no-media and unknown states
        // skip the request.
        if (playing == 1 || playing == 2) {
            sendStop();
        }
    }

    private void sendStop() throws IOException {
        final HashMap<String, String> args = createArgs();
        final SoapClient client = new SoapClient(
                new LocalizedSoapErrorParser(R.String.remoteStopFailed, context));
        client.sendRequest("Stop", args, transportService.getService(), true);
    }

    /**
     * Returns seconds. While paused, a saved value is returned without a request; with none saved
     * yet, as when the pause has just been reported, the renderer is asked. With no transport
     * service the result is 0.
     */
    @Override
    public int getPosition() throws IOException {
        int position;
        if (transportService == null) {
            position = 0;
        } else {
            transportService.maintain();
            // A paused player with a saved position answers locally. Otherwise GetPositionInfo is
            // sent and its RelTime is parsed.
            if (isPaused() && getSavedPosition() >= 0) {
                position = getSavedPosition();
            } else {
                final HashMap<String, String> args = createArgs();
                final ContentLengthSoapClient soap = new ContentLengthSoapClient(
                        positionErrorHelper);
                final Map<String, String> result = soap.sendRequest(
                        "GetPositionInfo", args,
                        transportService.getService(), true);
                position = parsePosition(result, transportService);
            }
        }

        return position;
    }

    /**
     * The whole result is first applied to the subscription's cached state; a missing or
     * unparseable RelTime then gives 0.
     */
    private int parsePosition(final Map<String, String> result, final Subscription subscription) {
        int position;
        final String relTime = result.get("RelTime");
        subscription.applyActionResult("GetPositionInfo", result);
        if (relTime == null) {
            position = 0;
        } else {
            try {
                position = parseTime(relTime);
            } catch (final NumberFormatException e) {
                System.out.println("Arg");
                position = 0;
            }
        }
        return position;
    }

    /**
     * Creates the base arguments needed for SOAP commands.
     */
    protected HashMap<String, String> createArgs() {
        final HashMap<String, String> args = new HashMap<String, String>();
        args.put("InstanceID", "0");
        return args;
    }

    /**
     * Returns whole seconds and drops any fraction. Example: "1:02:03.500" becomes "1:02:03", and
     * 3 + 60*2 + 3600*1 = 3723. "45" gives 45. Only the last three fields count, and a non-numeric
     * field throws NumberFormatException.
     */
    public int parseTime(final String arg) {
        final int fraction = arg.indexOf('.');
        final String posStr = (fraction > 0) ? arg.substring(0, fraction) : arg;

        final String[] split = posStr.split(":");
        int returnValue = Integer.parseInt(split[split.length - 1]);
        if (split.length > 1) {
            returnValue += 60 * Integer.parseInt(split[split.length - 2]);
        }
        if (split.length > 2) {
            returnValue += 3600 * Integer.parseInt(split[split.length - 3]);
        }
        return returnValue;
    }

    /**
     * Waits while the transport is TRANSITIONING, or until it reaches
     * transportState if one is given.
     *
     * @throws IOException
     */
    protected void waitForTransportState(final long timeout,
            final String transportState) throws IOException {
        // A subscription status other than 1 triggers a GetTransportInfo first, so the loop starts
        // from a fetched state.
        if (transportService.getStatus() != 1) {
            refreshTransportInfo();
        }
        final long finish = System.currentTimeMillis() + timeout;
        String state = transportService.getStateValue("TransportState");
        // Loops while time remains and the state is TRANSITIONING or, when a target is given,
        // differs from it; each pass sleeps one second and then refreshes.
        while ((System.currentTimeMillis() < finish) && ("TRANSITIONING".equals(state)
                || (transportState != null) && !transportState.equals(state))) {
            try {
                // Published so onVariableChanged can interrupt the sleep; it is cleared after
                // every pass.
                waitingThread = Thread.currentThread();
                Thread.sleep(1000);
                refreshTransportInfo();
                state = transportService.getStateValue("TransportState");
            } catch (final InterruptedException e) {
                // Interrupted by a state change, continue
            }
            waitingThread = null;
        }
        // Any exit at or past the deadline throws, whatever the state; an earlier exit means the
        // wait condition cleared.
        if (System.currentTimeMillis() >= finish) {
            throw new UpnpException(
                    context.getText(R.String.remoteTransitioningStuck),
                    new RuntimeException(
                            "Failed to exit TRANSITIONING state after "
                                    + timeout + " millis"));
        }
    }

    /**
     * Ensures that services are connected and have a valid state. If they are
     * not connected, a get state operation is performed.
     */
    protected void ensureServiceState() throws IOException {
        // Transport state is fetched when the subscription status is not 1 or no TransportState
        // value is cached yet.
        if (transportService.getStatus() != 1
                || transportService.getStateValue("TransportState") == null) {
            refreshTransportInfo();
        }
        // Rendering values are fetched only when that subscription status is not 1 and the value
        // is missing. Each query is guarded by a capability check, so unsupported actions are
        // never sent.
        if (renderingService.getStatus() != 1) {
            if (canSetVolume()
                    && renderingService.getStateValue("Volume") == null) {
                queryVolume();
            }
            if (canMute()
                    && renderingService.getStateValue("Mute") == null) {
                queryMute();
            }
        }
    }

    /**
     * Listeners get the new state code first; then any waiting thread is woken and the position
     * monitor follows the state.
     */
    @Override
    public void onVariableChanged(final String variableName, final String value,
            final String oldValue) {
        if ("TransportState".equals(variableName)) {
            Logger.getLogger(ServerNames.serverName).fine(
                    "UpnpPlayer.onServiceVarChange() TRANSPORT_STATE: "
                            + value);
            listeners.notifyState(getPlaybackState());
            /*
             * Wake a thread waiting for a transport state change.
             */
            if (waitingThread != null) {
                waitingThread.interrupt();
            }

            // Pause saves the position, and since savedPosition is still -1 at that point,
            // getPosition asks the renderer. PLAYING and STOPPED both drop the saved value. Other
            // states such as TRANSITIONING leave the monitor as it was.
            if ("PAUSED_PLAYBACK".equals(value)) {
                updatePosition();
                notifier.pause();
            } else if ("PLAYING".equals(value)) {
                clearPosition();
                notifier.resumePolling();
            } else if ("STOPPED".equals(value)) {
                resetPosition();
                notifier.pause();
            }
        } else if ("CurrentTrackMetaData".equals(variableName)) {
            final MediaDetails node = getSource();
            // The new item is worked out as in getSource, so it is null when no track URI is
            // cached.
            listeners.notifyItem(node);
        } else if ("Mute".equals(variableName) || "Volume".equals(variableName)) {
            // getVolume packs volume and mute into one int.
            listeners.notifyVolume(getVolume());
        }
    }

    /**
     * Issue a GetTransportInfo() SOAP request to get initial state.
     *
     * @throws IOException
     */
    protected void refreshTransportInfo() throws IOException {
        if (transportService == null) {
            throw new IOException("Not connected");
        }
        final HashMap<String, String> args = createArgs();
        final SoapClient soap = new SoapClient(SoapErrorParser.INSTANCE2);
        final Map<String, String> result = soap.sendRequest("GetTransportInfo",
                args, transportService.getService(), true);
        // Storing the result in the subscription cache is what makes
        // getStateValue("TransportState") see the fetched state.
        transportService.applyActionResult("GetTransportInfo", result);
    }

    /**
     * Sends a stop, unsubscribes from the services and releases resources.
     */
    @Override
    public void release() {
        // releaseResources sets transportService to null, so a second release does nothing. A
        // failed Stop is ignored so the teardown still runs.
        if (transportService != null) {
            try {
                sendStop();
            } catch (final IOException e) {
            }
            transportService.unsubscribe();
            renderingService.unsubscribe();
            releaseResources();
        }
    }

    /**
     * Release resources without sending a stop.
     */
    private void releaseResources() {
        if (notifier != null) {
            notifier.terminate();
        }
        // A second call, such as onDeviceRemoved after release, skips this block but still
        // unregisters from the registry and clears the current source.
        if (transportService != null) {
            executor.shutdownNow();
            transportService.reset();
            transportService = null;
            renderingService.reset();
            renderingService = null;
            if (subscription != null) {
                subscription.reset();
            }
            subscription = null;
            listeners.clearListeners();
            server.release();
            server = null;
        }
        registry.removeListener(this);
        // Remove current source
        final MediaStream stream = CurrentSource.getCurrentSource();
        // The global current source is cleared only when it is this player, so another active
        // stream is left alone.
        if (stream != null && stream.equals(this)) {
            CurrentSource.setCurrentSource(null);
        }
    }

    /**
     * True only when Volume can be both read and written and the Volume variable declares an
     * allowed range. getVolumeRange depends on that range.
     */
    @Override
    public boolean canSetVolume() {
        // Without both actions and an allowed range, volume is neither queried in the constructor
        // nor refreshed in ensureServiceState.
        final StateVariable volumeVar = getVolumeVariable();
        return renderingService.hasAction("GetVolume")
                && renderingService.hasAction("SetVolume") && volumeVar != null
                && volumeVar.allowedValueRange != null;
    }

    @Override
    public boolean canMute() {
        return renderingService.hasAction("GetMute")
                && renderingService.hasAction("SetMute");
    }

    /**
     * Sent asynchronously on the ConnectionManager service with no arguments, since
     * GetProtocolInfo takes no InstanceID; the answer arrives in the callback.
     */
    private void queryProtocolInfo(final SoapCallback callback) throws IOException {
        final HashMap<String, String> args = new HashMap<String, String>();
        final SoapActionRequest request = new SoapActionRequest("GetProtocolInfo", callback, SoapErrorParser.INSTANCE2);
        request.sendAction(args,
                device.getServiceSummary("urn:schemas-upnp-org:service:ConnectionManager:1"), false);
    }

    private StateVariable getVolumeVariable() {
        return device.getServiceSummary("urn:schemas-upnp-org:service:RenderingControl:1")
                .getServiceDetail().getServiceVariableMap().get("Volume");
    }

    /**
     * Returns the volume range as {minimum, maximum}. Call only when canSetVolume() is true;
     * otherwise the variable or its range can be null.
     */
    @Override
    public int[] getVolumeRange() {
        final StateVariable volumeVar = getVolumeVariable();
        return new int[] { volumeVar.allowedValueRange.minimum,
                volumeVar.allowedValueRange.maximum };
    }

    /**
     * The result also updates the cached Volume value. A missing or empty CurrentVolume returns
     * -1, and a non-numeric one throws NumberFormatException.
     */
    public int queryVolume() throws IOException {
        final HashMap<String, String> args = createArgs();
        args.put("Channel", "Master");
        final SoapClient soap = new SoapClient(SoapErrorParser.INSTANCE2);
        final Map<String, String> result = soap.sendRequest("GetVolume", args,
                device.getServiceSummary("urn:schemas-upnp-org:service:RenderingControl:1"), true);
        renderingService.applyActionResult("GetVolume", result);
        final String sVolume = result.get("CurrentVolume");
        return sVolume != null && !sVolume.equals("") ? Integer
                .parseInt(sVolume) : -1;
    }

    /**
     * Sets the Master volume to the given level and records it locally once the request succeeds, without
     * waiting for an event.
     */
    @Override
    public void setVolume(final int volume) throws IOException {
        ensureServiceState();
        final HashMap<String, String> args = createArgs();
        args.put("Channel", "Master");
        args.put("DesiredVolume", Integer.toString(volume));
        final SoapClient soap = new SoapClient(new LocalizedSoapErrorParser(
                R.String.remoteSetVolumeFailed, context));
        soap.sendRequest("SetVolume", args,
                device.getServiceSummary("urn:schemas-upnp-org:service:RenderingControl:1"), false);
        // Recorded locally so that getVolume reflects the new level at once.
        renderingService.setStateValue(
                0, "Volume",
                Integer.toString(volume));
    }

    public boolean queryMute() throws IOException {
        final HashMap<String, String> args = createArgs();
        args.put("Channel", "Master");
        final SoapClient soap = new SoapClient(SoapErrorParser.INSTANCE2);
        final Map<String, String> result = soap.sendRequest("GetMute", args,
                device.getServiceSummary("urn:schemas-upnp-org:service:RenderingControl:1"), true);
        renderingService.applyActionResult("GetMute", result);

        final String sValue = result.get("CurrentMute");
        // Only "1", "true" and "yes" count as muted, case-sensitively; a missing value counts as
        // not muted.
        return sValue != null ? ("1".equals(sValue)
                || "true".equals(sValue) || "yes".equals(sValue)) : false;
    }

    /**
     * Unlike setVolume, the local Mute value is not updated here.
     */
    @Override
    public void setMute(final boolean mute) throws IOException {
        ensureServiceState();
        final HashMap<String, String> args = createArgs();
        args.put("Channel", "Master");
        // Mute is sent as "1" or "0".
        args.put("DesiredMute", Integer.toString(mute ? 1 : 0));
        final SoapClient soap = new SoapClient(SoapErrorParser.INSTANCE2);
        soap.sendRequest("SetMute", args,
                device.getServiceSummary("urn:schemas-upnp-org:service:RenderingControl:1"), false);
    }

    @Override
    public int getVolume() {
        // A missing cached Volume gives 0. Example: volume 35 with Mute "1" gives 35 | 0x80000000
        // = -2147483613. Only the string "1" sets the flag, not "true".
        int volume = 0;
        final Integer lastVolume = renderingService.getIntValue("Volume");
        if (lastVolume != null) {
            volume = lastVolume;
        }
        if ("1".equals(renderingService.getStateValue("Mute"))) {
            // high bit flags mute
            volume |= 0x80000000;
        }
        return volume;
    }

    @Override
    public String getDeviceName() {
        return device.getFriendlierName();
    }

    @Override
    public String getDeviceId() {
        return device.UDN;
    }

    @Override
    public void requestMediaTypes(final TrackInfoListener callback) throws IOException {
        // When no Sink arrives or the request fails, the listener is never called. A response with
        // no matching sinks leaves the map empty, so the next call queries again.
        if (sinkProtocols.isEmpty()) {
            queryProtocolInfo(new SinkProtocolCallback(callback));
        } else {
            callback.onMediaTypes(sinkProtocols);
        }
    }

    private class SinkProtocolCallback implements SoapCallback {
        private final TrackInfoListener listener;

        private SinkProtocolCallback(final TrackInfoListener callback) {
            listener = callback;
        }

        @Override
        public void onSuccess(final SoapActionRequest action,
                final Map<String, String> result) {

            final String sinks = result.get("Sink");
            if (sinks != null) {
                // Sink is a comma-separated list of protocolInfo entries. Each entry goes under
                // the first prefix it starts with; "http-get:*:video/mp4:*", for example, lands
                // under 2, and entries with other protocols or types are dropped.
                final String[] array = sinks.split(",");
                // The map is cleared under its own lock so a repeated response replaces, not
                // appends; the listener then receives the same map object outside the lock.
                synchronized (sinkProtocols) {
                    sinkProtocols.clear();
                    for (final String sink : array) {
                        for (int type = 0; type < SINK_PREFIXES.length; ++type) {
                            if (sink.startsWith(SINK_PREFIXES[type])) {
                                List<String> protocols = sinkProtocols.get(type);
                                if (protocols == null) {
                                    protocols = new ArrayList<String>(10);
                                    sinkProtocols.put(type, protocols);
                                }
                                protocols.add(sink);
                                break;
                            }
                        }
                    }
                }
                listener.onMediaTypes(sinkProtocols);
            }
        }

        @Override
        public void onFailure(final SoapActionRequest action,
                final IOException e) {
            // ignored
        }

    }

    @Override
    public void onDeviceAdded(final DeviceInfo device) {
        // Ignore
    }

    @Override
    public void onDeviceRemoved(final DeviceInfo device) {
        // UDNs match by reference or by equals, so two null UDNs also match. A matching device is
        // released without sending Stop.
        if (this.device != null && (device.UDN == this.device.UDN
                || device.UDN != null && device.UDN.equals(this.device.UDN))) {
            releaseResources();
        }
    }
}
