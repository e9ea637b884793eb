/*
 * Drives the app against a local AirPlayReceiver started for each test under a unique name, and
 * checks what that receiver records: its requests, the photo bytes, the media bytes and its
 * playback state. setUp starts the receiver before any app exists, so discovery can find it as
 * soon as the app launches. Most tests then call start, which writes media files into shared
 * storage and shows a screen, and connect, which goes through the device selector and waits for
 * the receiver's event connection. tearDown finishes the host before closing the receiver. The
 * last two tests call PlistParser and MacAddressFormatter directly, without the app.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorsalor.airplay.AirPlayPlayer;
import com.lorsalor.airplay.MacAddressFormatter;
import com.lorsalor.airplay.PlistParser;
import com.lorsalor.gallerycast.icon.PauseIcon;
import com.lorsalor.gallerycast.icon.PlayIcon;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.standin.airplay.AirPlayReceiver;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Casting to an AirPlay receiver (the stand-in in stubs/) found by mDNS on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirPlayTest {
    /**
     * Unique per test instance, so a receiver left over by another test or run on loopback never
     * matches; rows are always looked up by this exact name.
     */
    private final String name = CastHost.uniqueName("Living Room");
    private AirPlayReceiver receiver;
    /**
     * Set by start; it stays null in the tests that never launch the app.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        receiver = AirPlayReceiver.start(name);
    }

    @After
    public void tearDown() throws Exception {
        // The app is finished first, so its session ends while the receiver it talks to still
        // answers.
        Host.finish();
        receiver.close();
    }

    @Test
    public void receiverComesAndGoesInTheDeviceSelector() throws Exception {
        start(false);
        final ListView list = CastHost.selector(activity);
        assertTrue("found", Host.await(() -> CastHost.row(list, name) >= 0, 20000));
        // The row's model is the receiver's model string, the same value the disconnect dialog
        // shows as its title.
        assertEquals("StandIn1", ((MediaProvider) list.getAdapter().getItem(CastHost.row(list, name))).getModel());
        // Closing the receiver must take its row out of the list; the removal is given 30000
        // against 20000 for discovery.
        receiver.close();
        assertTrue("gone", Host.await(() -> CastHost.row(list, name) < 0, 30000));
    }

    @Test
    public void aSearchThatFailedOnAStaleWifiAddressFindsTheReceiverOnceWifiIsBack() throws Exception {
        start(false);
        // Just after joining a network, Wi-Fi may report an address no interface has yet
        final WifiInfo stale = ShadowWifiInfo.newInstance();
        // An address no local interface holds, so a search tied to the reported Wi-Fi address
        // finds nothing.
        shadowOf(stale).setInetAddress(InetAddress.getByName("192.0.2.1"));
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(stale);
        // The first selector opens while the stale address is in place.
        CastHost.selector(activity);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("remoteDisplay")).dismiss();
        // Waiting for the fragment to be gone makes the next selector call open a fresh dialog
        // rather than find this one by its tag.
        assertTrue(Host.await(() -> activity.getFragmentManager().findFragmentByTag("remoteDisplay") == null, 2000));
        // Wi-Fi comes back with a real address; the test passes only if the second selector
        // searches again and finds the receiver.
        Host.setWifi(activity.getApplication(), true);
        final ListView list = CastHost.selector(activity);
        assertTrue("found", Host.await(() -> CastHost.row(list, name) >= 0, 20000));
    }

    @Test
    public void photoIsPut() throws Exception {
        final PhotoGridFragment photos = start(false);
        // The only photo is checked before connecting, so it is expected to go to the receiver as
        // soon as the connection is made.
        photos.onItemChecked(0, photos.gridView);
        connect();
        assertTrue("photo", Host.await(() -> receiver.photo() != null, 20000));
        // The 800 x 600 photo is scaled to the default remote resolution, 1080p
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated just to learn the size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(receiver.photo(), 0, receiver.photo().length, bounds);
        // 600 high scaled to 1080 is a factor of 1.8, which would make it 1440 wide; only the
        // height is checked.
        assertEquals(1080, bounds.outHeight);
    }

    @Test
    public void videoPlaysPausesSeeksAndStops() throws Exception {
        final VideoFragment videos = start(true);
        connect();
        final ListView list = videos.getActivity().findViewById(R.Id.mainListView);
        // Position 0 is expected to be clip0, which the byte comparison below checks.
        list.performItemClick(null, 0, 0);
        assertTrue("playing", Host.await(() -> "playing".equals(receiver.state()), 20000));
        final File clip = new File(movies(), "clip0.mp4");
        // The receiver keeps the whole body it fetched, so equal bytes show the clip was served
        // unaltered.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), receiver.media());
        final ImageView button = videos.getActivity().findViewById(R.Id.mainVideoButton);
        // The app's state must reach 1 (playing) before each click, so the button toggles from a
        // known state; 2 is paused.
        assertTrue(Host.await(() -> CurrentSource.getCurrentSource().getPlaybackState() == 1, 5000));
        button.performClick();
        assertTrue("paused", Host.await(() -> "paused".equals(receiver.state()), 5000));
        assertTrue(Host.await(() -> CurrentSource.getCurrentSource().getPlaybackState() == 2, 5000));
        button.performClick();
        assertTrue("resumed", Host.await(() -> "playing".equals(receiver.state()), 5000));
        final SeekBar seekBar = videos.getActivity().findViewById(R.Id.mainSeekBar);
        seekBar.setProgress(30);
        // setProgress alone sends nothing; onStopTrackingTouch is what sends the scrub to 30.0, as
        // lifting a finger would.
        videos.onStopTrackingTouch(seekBar);
        // The receiver's clock runs on from 30 s; its position is read back onto the seek bar
        assertTrue("position", Host.await(() -> seekBar.getProgress() > 30, 5000));
        // Picking the second clip must replace the first; the two files differ in length, so their
        // bytes tell them apart.
        list.performItemClick(null, 1, 1);
        final byte[] next = Files.readAllBytes(new File(movies(), "clip1.mp4").toPath());
        assertTrue("next", Host.await(() -> Arrays.equals(next, receiver.media()), 10000));
        // containsAll ignores order and repeats, so each control call made above only has to
        // appear at least once.
        assertTrue(receiver.requests().containsAll(Arrays.asList("POST /rate?value=0.0", "POST /rate?value=1.0",
                "POST /scrub?position=30.0", "GET /scrub", "POST /stop")));
    }

    @Test
    public void receiverEventsReachPlayerAndScreen() throws Exception {
        final VideoFragment videos = start(true);
        connect();
        ((ListView) videos.getActivity().findViewById(R.Id.mainListView)).performItemClick(null, 0, 0);
        final ImageView button = videos.getActivity().findViewById(R.Id.mainVideoButton);
        // The button's drawable follows the app's state: PauseIcon while playing, PlayIcon once
        // stopped.
        assertTrue("playing", Host.await(() -> button.getDrawable() instanceof PauseIcon, 20000));
        // The stop begins at the receiver and has to travel over the event connection opened in
        // connect.
        receiver.stopPlayback();
        assertTrue("stopped", Host.await(() -> button.getDrawable() instanceof PlayIcon, 5000));
        // 0 is the stopped state, apart from the 1 and 2 used for playing and paused.
        assertEquals(0, CurrentSource.getCurrentSource().getPlaybackState());
        assertTrue("stop sent", Host.await(() -> receiver.requests().contains("POST /stop"), 5000));
        // The stop paused the event listener; the session's end ends its thread
        Host.finish();
        assertTrue("listener ended", Host.awaitNoThread("AirPlay-EventListener", 5000));
    }

    @Test
    public void disconnectStopsTheReceiver() throws Exception {
        final PhotoGridFragment photos = start(false);
        connect();
        final AlertDialog alert = (AlertDialog) CastHost.disconnectDialog(activity).getDialog();
        // The title is the receiver's model, not the unique name the selector matched on.
        assertEquals("StandIn1", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("stopped", Host.await(() -> receiver.requests().contains("POST /stop"), 10000));
        // After the disconnect no source is current.
        assertNull(CurrentSource.getCurrentSource());
    }

    @Test
    public void eventPlistIsParsed() {
        // Five keys of mixed types; the data entry under x is expected to be dropped, which is why
        // the map holds four.
        final byte[] plist = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>sessionID</key><integer>13</integer><key>rate</key><real>0.5</real>"
                + "<key>ready</key><true/><key>x</key><data>AA==</data><key>states</key>"
                + "<array><string>paused</string><false/></array></dict></plist>").getBytes(StandardCharsets.UTF_8);
        final Map<String, Object> map = new PlistParser().parse(plist, plist.length);
        assertEquals(13, map.get("sessionID"));
        // A real comes back as a Float, so the float literal is needed for equals to match; the
        // integer comes back as an Integer.
        assertEquals(0.5f, map.get("rate"));
        assertEquals(true, map.get("ready"));
        // The array keeps its string and its boolean, in order, in one list.
        assertEquals(Arrays.asList("paused", false), map.get("states"));
        assertEquals(4, map.size());
    }

    @Test
    public void deviceIdHasTwoDigitsPerByte() throws Exception {
        // Six bytes at two hex digits each give twelve digits after the prefix, so leading zeros
        // are padded rather than dropped.
        assertEquals("0x000000000000", MacAddressFormatter.formatHardwareAddress(
                NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())));
    }

    /** Starts the app (its server running) on its photos (one) or videos (two, of 60 and 61 s). */
    private <T extends BaseGalleryFragment> T start(boolean videos) throws Exception {
        if (videos) {
            for (int i = 0; i < 2; i++) {
                // (60 + i) * 1000 gives 60000 and 61000 ms, so the two files differ and the tests
                // can tell which one the receiver holds.
                Mp4Files.video(new File(movies(), "clip" + i + ".mp4"), 1717243200000L, 640, 360, (60 + i) * 1000);
            }
        } else {
            // 800 x 600, the size the scaling check in photoIsPut relies on.
            MediaFiles.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "photo.jpg"), 800, 600, 1);
        }
        // Screen 1 with two items for videos, screen 0 with one item for the photo, matching the
        // files just written.
        activity = Host.show(CastHost.start().get(), videos ? 1 : 0, videos ? 2 : 1);
        // Unchecked cast: the caller's type must match the fragment for the screen asked for.
        return (T) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Connects to the receiver, whose event connection is then open. */
    private void connect() throws InterruptedException {
        assertTrue(CastHost.connect(activity, name) instanceof AirPlayPlayer);
        // Seeing POST /reverse at the receiver is how the test knows the event connection is open
        // before any playback starts.
        assertTrue("connected", Host.await(() -> receiver.requests().contains("POST /reverse"), 10000));
    }

    private static File movies() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

}
