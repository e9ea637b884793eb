/*
 * Controls one AirPlay receiver over HTTP: photos are uploaded as bytes with PUT /photo, and
 * videos are started by POST /play naming a URL that mediaSource serves. Pause, resume, seek,
 * position and stop map to /rate, /scrub and /stop. A reverse-event thread started by the
 * constructor feeds the receiver's state reports to onEvent, which stores a state code, starts or
 * pauses the PositionMonitor and notifies the registered listeners. Every request carries the
 * per-player session id and the device id, and all of them go through one shared HttpConnection.
 * release shuts the thread down, stops the receiver and releases mediaSource.
 */
package com.lorsalor.airplay;

import android.util.Log;

import com.lorsalor.gallerycast.ListenerList;
import com.lorsalor.gallerycast.MediaContentProvider;
import com.lorsalor.gallerycast.MediaStream;
import com.lorsalor.gallerycast.PhotoPreviewWidget;
import com.lorsalor.gallerycast.PlaybackListener;
import com.lorsalor.gallerycast.PositionMonitor;
import com.lorsalor.gallerycast.ScaledPhotoSource;
import com.lorsalor.gallerycast.ServerFragment;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.VideoFile;
import com.lorsalor.http.client.HttpConnection;
import com.lorsalor.upnp.error.UpnpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AirPlayPlayer implements EventListener.Listener, MediaStream {
    private static final String TAG = AirPlayPlayer.class.getSimpleName();
    private final MediaContentProvider mediaSource;
    private final AirPlayDevice device;
    private final String baseUrl;
    private final InetAddress address;
    private final ListenerList listeners = new ListenerList();
    private MediaDetails currentMedia;
    private final PositionMonitor progressTracker;
    private final String sessionId;
    private final String deviceId;
    /**
     * One connection object is shared by every request; getConnection retargets it, and only
     * synchronized methods use it, so requests go out one at a time.
     */
    private HttpConnection connection;
    private EventListener eventListener;
    private int state = -1;
    /**
     * Maps the receiver's "state" strings to the codes that onEvent stores and passes to
     * listeners; any other string becomes -1.
     */
    private static final HashMap<String, Integer> STATE_CODES = new HashMap<>();
    static {
        STATE_CODES.put("loading", 3);
        STATE_CODES.put("paused", 2);
        STATE_CODES.put("playing", 1);
        STATE_CODES.put("stopped", 0);
    }
    public AirPlayPlayer(AirPlayDevice device, ServerFragment serverFragment, Inet4Address address)
            throws IOException {
        mediaSource = serverFragment.getServer();
        this.device = device;
        this.address = address;
        sessionId = UUID.randomUUID().toString();
        baseUrl = device.getUrls()[0];
        // The device id sent with every request is the hardware address of the local interface
        // that owns the WiFi address, written as "0x" followed by hex digits.
        deviceId = MacAddressFormatter.formatHardwareAddress(NetworkInterface.getByInetAddress(address));
        // Starts the reverse-event thread, which keeps running until release shuts it down.
        eventListener = new EventListener(baseUrl, deviceId, sessionId, this);
        eventListener.start();
        progressTracker = new PositionMonitor(this, listeners);
    }

    /**
     * Creates the connection on first use and afterwards only changes its URL; disconnecting does
     * not clear the field, so the same object is reused for later requests.
     */
    private HttpConnection getConnection(URL url) throws IOException {
        if (connection == null) {
            connection = new HttpConnection(url);
        } else {
            connection.setUrl(url);
        }
        return connection;
    }

    @Override
    public int getPlaybackState() {
        // Returns the last state code from onEvent. It is -1 until the first event
        // arrives and for unknown states.
        return state;
    }

    @Override
    public void addListener(PlaybackListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(PlaybackListener listener) {
        return listeners.removeListener(listener);
    }

    @Override
    public void setSource(MediaDetails media) throws IOException {
        // Stops the previous video before any switch to other media. Stop also pauses the event
        // listener, which is why listening is resumed straight after.
        if (currentMedia != media && currentMedia instanceof VideoFile) {
            stop();
        }
        eventListener.resumeListening();
        if (media instanceof BaseImage) {
            playPhoto((BaseImage) media);
        } else if (media instanceof VideoFile) {
            // Resumes rather than restarts only when the receiver last reported paused (2) and the
            // same item is requested again; otherwise the video is posted anew from position 0.
            if (getPlaybackState() == 2 && media == currentMedia) {
                //Attempt to resume
                setRate(1f);
            } else {
                playVideo((VideoFile) media);
            }
        }
    }

    private synchronized void playPhoto(BaseImage item) throws UpnpException {
        PhotoPreviewWidget photoBrowser = mediaSource.getWidget();
        HttpConnection connection = null;
        try {
            byte[] buffer;
            if (item instanceof ScaledPhotoSource) {
                ScaledPhotoSource photoSource = (ScaledPhotoSource) item;
                // Blocks until the scaled copy is ready; a null file ends the call quietly with no
                // request sent.
                File mediaFile = photoBrowser.awaitScaledFile(photoSource.getDelegate());
                if (mediaFile == null) {
                    Log.d("GalleryCast", "AirPlayPlayer.playPhoto() failed to get file");
                    return;
                }
                FileInputStream in = new FileInputStream(mediaFile);
                // The whole file is read into one array, sized from the file length, and sent as
                // the request body.
                buffer = new byte[(int) mediaFile.length()];
                in.read(buffer);
                in.close();
            } else {
                buffer = photoBrowser.getPictureBytesFor(item);
                if (buffer == null) {
                    Log.d("GalleryCast", "AirPlayPlayer.playPhoto() null pictureBytes");
                    return;
                }
            }
            connection = getConnection(new URL(baseUrl + "/photo"));
            connection.setMethod("PUT");
            // A fresh random asset key accompanies each photo.
            connection.addHeader("X-Apple-AssetKey", UUID.randomUUID().toString());
            connection.addHeader("X-Apple-Device-ID", deviceId);
            connection.addHeader("Content-Length", Long.toString(buffer.length));
            connection.setHeader("User-Agent", "MediaControl/1.0");
            connection.addHeader("X-Apple-Session-ID", sessionId);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(buffer);
            int res = connection.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                // currentMedia changes only on a 200 reply; any other status keeps the previous
                // item and nothing is thrown.
                currentMedia = item;
            } else {
                Log.d("GalleryCast", "Failed to send photo: " + res);
            }
            // reset readies the shared connection for the next request; on an IOException it is
            // disconnected instead and the error is rethrown wrapped.
            connection.reset();
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw new UpnpException("Failed to Play: " + item.getName(), e);
        }
    }

    private synchronized void playVideo(VideoFile item) throws UpnpException {
        HttpConnection connection = null;
        try {
            connection = getConnection(new URL(baseUrl + "/play"));
            // The body is two text lines: the URL under which mediaSource serves the item, built
            // with the local address, and a start position of 0 seconds.
            String start = "Content-Location: " + mediaSource.getResourceUri(item, address, item.getName()) + "\r\n";
            start += "Start-Position: 0\r\n";
            byte[] buffer = start.getBytes();
            connection.setMethod("POST");
            connection.addHeader("Content-Type", "text/parameters");
            connection.addHeader("X-Apple-Device-ID", deviceId);
            connection.addHeader("Content-Length", Long.toString(buffer.length));
            connection.setHeader("User-Agent", "MediaControl/1.0");
            connection.addHeader("X-Apple-Session-ID", sessionId);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(buffer);
            int res = connection.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                currentMedia = item;
            }
            // Logged for every status; a non-200 reply leaves currentMedia unchanged without
            // throwing.
            Log.d("GalleryCast", "AirPlay.playVideo " + res);
            connection.reset();
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw new UpnpException("Failed to Play: " + item.getName(), e);
        }
    }

    @Override
    public synchronized void stop() throws IOException {
        Log.d("GalleryCast", "AirPlay.stop()");
        // Polling and event listening are paused before the request is sent, so a failed stop
        // still leaves both paused until setSource resumes listening.
        progressTracker.pause();
        if (eventListener != null) {
            eventListener.pause();
        }
        HttpConnection connection = null;
        try {
            connection = getConnection(new URL(baseUrl + "/stop"));
            connection.setMethod("POST");
            connection.addHeader("X-Apple-Device-ID", deviceId);
            connection.addHeader("Content-Length", "0");
            connection.setHeader("User-Agent", "MediaControl/1.0");
            connection.addHeader("X-Apple-Session-ID", sessionId);
            // This request asks the receiver to close the connection, and the finally block
            // disconnects it whatever the outcome, where the other requests reset it.
            connection.setHeader("Connection", "Close");
            int responseCode = connection.getResponseCode();
            Log.d("GalleryCast", "Stop: " + responseCode);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void pause() throws IOException {
        setRate(0.0f);
    }

    /**
     * The rate is sent as a float string, so pause posts value=0.0 and resume posts value=1.0.
     */
    private synchronized void setRate(float rate) throws IOException {
        HttpConnection connection = null;
        try {
            connection = getConnection(new URL(baseUrl + "/rate?value=" + rate));
            connection.setMethod("POST");
            connection.addHeader("X-Apple-Device-ID", deviceId);
            connection.addHeader("Content-Length", "0");
            connection.setHeader("User-Agent", "MediaControl/1.0");
            connection.addHeader("X-Apple-Session-ID", sessionId);
            int responseCode = connection.getResponseCode();
            Log.d("GalleryCast", "setRate: " + responseCode);
            connection.reset();
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    @Override
    public boolean canSetVolume() {
        return false;
    }

    @Override
    public boolean canMute() {
        return false;
    }

    @Override
    public synchronized void setPosition(int sec) throws IOException {
        HttpConnection connection = null;
        try {
            // Whole seconds are sent with ".0" appended, e.g. 90 becomes position=90.0.
            connection = getConnection(new URL(baseUrl + "/scrub?position=" + sec + ".0"));
            connection.setMethod("POST");
            connection.addHeader("X-Apple-Device-ID", deviceId);
            connection.addHeader("Content-Length", "0");
            connection.setHeader("User-Agent", "MediaControl/1.0");
            connection.addHeader("X-Apple-Session-ID", sessionId);
            int responseCode = connection.getResponseCode();
            Log.d("GalleryCast", "Seek: " + responseCode);
            connection.reset();
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    @Override
    public void release() {
        // Clearing the field first makes a second release skip shutdown and stop. It also keeps
        // stop from pausing a listener that is already shut down.
        EventListener moreEvents = eventListener;
        eventListener = null;
        // Only the first release shuts the thread down, ends progress polling and sends stop,
        // ignoring a stop error; mediaSource.release runs on every call.
        if (moreEvents != null) {
            moreEvents.shutdown();
            progressTracker.terminate();
            try {
                stop();
            } catch (IOException ex) {
            }
        }
        mediaSource.release();
    }

    /**
     * Reads the "position: <seconds>" line of the reply up to its newline or end. Returns 0 when the
     * status is not 200, the line is missing or the number does not parse.
     */
    @Override
    public synchronized int getPosition() throws IOException {
        HttpConnection connection = null;
        int position = 0;
        try {
            connection = getConnection(new URL(baseUrl + "/scrub"));
            connection.setMethod("GET");
            connection.addHeader("X-Apple-Device-ID", deviceId);
            connection.addHeader("Content-Length", "0");
            connection.setHeader("User-Agent", "MediaControl/1.0");
            connection.addHeader("X-Apple-Session-ID", sessionId);
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A chunked reply has no Content-Length (-1), so the body is read to its end
                int length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                // Reading ends once the buffered body reaches the announced length or a read
                // returns no data.
                for (int n; body.size() != length && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String data = body.toString();
                String posStr = "position: ";
                int start = data.indexOf(posStr);
                if (start >= 0) {
                    // The number runs to the next newline or to the end of the body, e.g.
                    // "position: 12.5\n" gives "12.5".
                    int end = data.indexOf('\n', start + posStr.length());
                    posStr = data.substring(start + posStr.length(), end < 0 ? data.length() : end);
                    // Adding 0.499 then truncating gives 12.6 to 13 and 12.4 to 12, while 12.5
                    // becomes 12.999 and so 12.
                    try {
                        //Round to the nearest second
                        position = (int) (Float.parseFloat(posStr) + 0.499f);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.d(TAG, "getPosition: " + responseCode);
            }
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        } finally {
            connection.reset();
        }
        return position;
    }

    @Override
    public MediaDetails getSource() {
        return currentMedia;
    }

    @Override
    public int[] getVolumeRange() {
        // No range, matching canSetVolume returning false.
        return null;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void setMute(boolean mute) {

    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public String getDeviceId() {
        return device.getDeviceId();
    }

    @Override
    public String getDeviceName() {
        // Reports the model, not the service name, as the name of this stream.
        return device.getModel();
    }

    @Override
    public void onEvent(Map<String, Object> event) {
        // Events without a "state" key are ignored entirely.
        String state = (String) event.get("state");
        if (state != null) {
            Integer code = STATE_CODES.get(state);
            if (code == null) {
                this.state = -1;
            } else {
                this.state = code;
            }
            // Position polling runs only for a video that is playing (1) or loading (3); for
            // photos and for every other state it is paused.
            if (currentMedia instanceof VideoFile && (this.state == 1 || this.state == 3)) {
                progressTracker.resumePolling();
            } else {
                progressTracker.pause();
            }
            // A stopped report triggers stop, which also pauses the event listener, so no further
            // events arrive until setSource resumes listening; listeners hear of state 0 only
            // after this.
            if (this.state == 0) {
                try {
                    stop();
                } catch (IOException e) {
                    //Suppress Stop error
                }
            }
            listeners.notifyState(this.state);
        }
    }

    private int readFeatureFlags() {
        int ret = 0;
        String f = device.getProperty("features");
        try {
            // Takes the first comma-separated field, drops its first two characters and parses the
            // rest as hex, e.g. "0x203,0x0" gives 0x203. A value above 7FFFFFFF does not fit an
            // int and leaves 0.
            String bitmask = f.split(",")[0].substring(2);
            ret = Integer.parseInt(bitmask, 16);
        } catch (NumberFormatException ex) {
            //Ignored
        }
        return ret;
    }

    private static final int[] FEATURE_BITS = new int[]{0x200, 0x2, 0x1};

    @Override
    public void requestMediaTypes(TrackInfoListener callback) {
        int flags = readFeatureFlags();
        Map<Integer, List<String>> infoList = new HashMap<>();
        for (int i = 0; i < FEATURE_BITS.length; i++) {
            // The key is the index in FEATURE_BITS, not the bit: with flags 0x203 keys 0, 1 and 2
            // are all present, with 0x1 only key 2. Each value is an empty list.
            if ((FEATURE_BITS[i] & flags) == FEATURE_BITS[i]) {
                infoList.put(i, new ArrayList<String>(0));
            }
        }
        callback.onMediaTypes(infoList);
    }
}
