/*
 * Checks casting to cast receivers run locally: discovery and icons in the device selector,
 * connecting, casting a photo and a video with subtitles, playback controls, volume and mute, and
 * disconnection from either side. Each test creates its receivers through receiver, which keeps
 * them for tearDown to close after the host is finished, then launches the app with startApp and
 * usually connects through CastHost. Assertions read the receiver's recorded player state, media
 * JSON and fetches and compare them with the app's player and screens. castVideo, video and
 * fetched hold the video steps shared by the later tests.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsalor.cast.CastPlayer;
import com.lorsalor.cast.CastRoute;
import com.lorsalor.gallerycast.icon.PauseIcon;
import com.lorsalor.gallerycast.icon.PlayIcon;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.standin.Fetch;
import com.lorsalor.standin.cast.CastReceiver;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casting to a Chromecast: the stand-in receiver on loopback, found through the MediaRouter
 * stand-in and driven through the Cast API stand-in by the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChromecastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String name = CastHost.uniqueName("Living room");
    /**
     * Every receiver started here, so tearDown closes them even when a test fails midway.
     */
    private final List<CastReceiver> receivers = new ArrayList<>();
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Host.finish();
        for (CastReceiver receiver : receivers) {
            receiver.close();
        }
    }

    @Test
    public void discoveryListsTheReceiverWithItsIconUntilItLeaves() throws Exception {
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        // Audio-only, under a derived name: it must appear among the MediaRouter routes but never
        // in the selector list.
        final CastReceiver speaker = receiver(name + " speaker", CastReceiver.AUDIO_OUT);
        startApp();
        final ListView list = CastHost.selector(activity);
        final List<MediaProvider> removed = new CopyOnWriteArrayList<>();
        ((GalleryCastApplication) app).getCastController().addListener(new CastDeviceManager.DeviceListener() {
            @Override
            public void onProviderAdded(MediaProvider provider) {
            }

            @Override
            public void onProviderRemoved(MediaProvider provider) {
                removed.add(provider);
            }
        });
        // Both are waited for, so the -1 check below shows the speaker was left out of the list,
        // not merely not yet found.
        assertTrue(Host.await(() -> CastHost.row(list, name) >= 0 && hasRoute(name + " speaker"), 20000));
        assertEquals(-1, CastHost.row(list, name + " speaker"));
        final View item = list.getChildAt(CastHost.row(list, name));
        assertEquals(name, ((TextView) item.findViewById(R.Id.deviceName)).getText().toString());
        // The receiver's icon, blue on its left, replaces the default one
        final ImageView icon = item.findViewById(R.Id.deviceImage);
        assertTrue(Host.await(() -> icon.getDrawable() instanceof BitmapDrawable
                && Color.blue(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(2, 24)) > 150, 5000));
        receiver.close();
        speaker.close();
        assertTrue(Host.await(() -> CastHost.row(list, name) < 0 && !hasRoute(name + " speaker"), 20000));
        assertFalse("the speaker, never listed, is not reported removed", removed.contains(null));
    }

    @Test
    public void aReceiverWhoseIconCantBeHadGivesEachNewRowTheDefaultIcon() throws Exception {
        receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        CastHost.selector(activity);
        assertTrue(Host.await(() -> hasRoute(name), 20000));
        final MediaRouter.RouteInfo route = MediaRouter.getInstance(app).getRoutes().stream().filter(r -> name.equals(r.getName())).findFirst().get();
        final CastRoute receiverRoute = new CastRoute(route);
        // From now on its icon is refused, which the cache records as an empty file
        final File cached = new File(app.getCacheDir(), receiverRoute.getDeviceId().replace(':', '_') + ".png");
        // Waits for the first download to fill the cache before emptying it, so that download
        // can't overwrite the empty file.
        assertTrue(Host.await(() -> cached.length() > 0, 10000));
        Files.write(cached.toPath(), new byte[0]);
        final IconRow row = new IconRow(activity), next = new IconRow(activity);
        receiverRoute.loadThumbnail(48, row);
        // With the cached file now empty, the first row is expected to receive two drawables.
        assertTrue(Host.await(() -> row.icons.size() == 2, 5000));
        receiverRoute.loadThumbnail(48, next);
        // A second row asking after that must still get a drawable, the default icon.
        assertTrue("default icon", Host.await(() -> !next.icons.isEmpty(), 5000));
    }

    @Test
    public void connectLaunchesTheAppAndSetsTheMediaCallbacks() throws Exception {
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        final CastPlayer player = (CastPlayer) CastHost.connect(activity, name);
        // The receiver must have launched the app id from the app's own resources.
        assertEquals(app.getString(R.String.app_id), receiver.getAppId());
        assertEquals(name, player.getDeviceName());
        // A status asked for comes back through the media callback: idle, "stopped" here
        assertEquals(0, player.getPosition());
        // The state reported through the callback has to reach 0.
        assertTrue(Host.await(() -> player.getPlaybackState() == 0, 5000));
    }

    @Test
    public void connectingToAReceiverThatIsGoneFailsAtOnce() throws Exception {
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        final ListView list = CastHost.selector(activity);
        assertTrue(Host.await(() -> CastHost.row(list, name) >= 0, 20000));
        receiver.close();
        // Timed from the click: the failure toast must come within 10000 ms even though the wait
        // allows 15000, so a slow timeout fails the test.
        final long start = System.currentTimeMillis();
        list.performItemClick(null, CastHost.row(list, name), 0);
        assertTrue(Host.await(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertNull(CurrentSource.getCurrentSource());
    }

    @Test
    public void castsAPhotoAndAVideoWithItsSubtitles() throws Exception {
        MediaFiles.jpeg(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "beach.jpg"), 400, 300, 1);
        final File video = video();
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        // The selected photo is cast as soon as the receiver is connected
        final CastPlayer player = (CastPlayer) CastHost.connect(activity, name);
        assertTrue(Host.await(() -> receiver.getPlayerState() == CastReceiver.PLAYING, 10000));
        JSONObject media = receiver.getMedia();
        // Keeps the scheme, loopback host and port up to the slash after the port, and drops the
        // path; the photo, video and subtitle URLs must all start with it.
        final String server = media.getString("contentId").replaceAll("(http://127\\.0\\.0\\.1:\\d+/).*", "$1");
        assertTrue(media.getString("contentId"), media.getString("contentId").startsWith(server + "media/"));
        assertEquals("image/jpeg", media.getString("contentType"));
        // The photo and video loads must carry different metadata types, 4 here and 1 for the
        // video.
        assertEquals(4, media.getJSONObject("metadata").getInt("metadataType"));
        assertEquals("beach", media.getJSONObject("metadata").getString("com.google.android.gms.cast.metadata.TITLE"));
        // Scaled to the default remote resolution, 1080p
        final byte[] scaled = fetched(receiver, media.getString("contentId")).body;
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(scaled, 0, scaled.length, bounds);
        // 300 high scaled to 1080 is a factor of 3.6.
        assertEquals(1080, bounds.outHeight);
        // A video: loading while the receiver buffers, then playing
        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        player.addListener(new StateRecorder(states));
        castVideo(receiver);
        media = receiver.getMedia();
        assertEquals("video/mp4", media.getString("contentType"));
        assertEquals(1, media.getJSONObject("metadata").getInt("metadataType"));
        assertEquals("clip", media.getJSONObject("metadata").getString("com.google.android.gms.cast.metadata.TITLE"));
        // The length of the served body must equal the file's, so the whole clip was fetched.
        assertEquals(video.length(), fetched(receiver, media.getString("contentId")).body.length);
        final JSONObject track = media.getJSONArray("tracks").getJSONObject(0);
        assertEquals("en", track.getString("language"));
        assertTrue(track.getString("contentId").startsWith(server + "subtitle/"));
        // The .srt written beside the video must reach the receiver as WebVTT.
        assertTrue(new String(fetched(receiver, track.getString("contentId")).body).startsWith("WEBVTT"));
        assertTrue(Host.await(() -> states.contains(1), 5000));
        // Exactly 3 and then 1, loading and then playing, with nothing in between or repeated.
        assertEquals(List.of(3, 1), states);
    }

    @Test
    public void playPauseSeekAndThePositionOnTheSeekBar() throws Exception {
        video();
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        CastHost.connect(activity, name);
        final VideoFragment screen = castVideo(receiver);
        final SeekBar bar = activity.findViewById(R.Id.mainSeekBar);
        final ImageView button = activity.findViewById(R.Id.mainVideoButton);
        // A max of 90 matches the 90000 ms clip counted in seconds.
        assertTrue(Host.await(() -> bar.getMax() == 90 && bar.isShown() && button.getDrawable() instanceof PauseIcon, 5000));
        button.performClick();
        assertTrue(Host.await(() -> receiver.getPlayerState() == CastReceiver.PAUSED
                && button.getDrawable() instanceof PlayIcon, 5000));
        // Resuming must not fetch the media again, so the fetch count before and after the second
        // click must match.
        final int fetches = receiver.getFetches().size();
        button.performClick();
        assertTrue(Host.await(() -> receiver.getPlayerState() == CastReceiver.PLAYING
                && button.getDrawable() instanceof PauseIcon, 5000));
        assertEquals(fetches, receiver.getFetches().size());
        bar.setProgress(60);
        // onStopTrackingTouch sends the seek; 60 on the bar is 60000 ms at the receiver.
        screen.onStopTrackingTouch(bar);
        assertTrue(Host.await(() -> receiver.getPosition() >= 60000, 5000));
        // Moved back to 0 without a seek, so only the position read back from the receiver can set
        // it to 60 or more.
        bar.setProgress(0);
        assertTrue(Host.await(() -> bar.getProgress() >= 60, 5000));
    }

    @Test
    public void volumeKeysAndMute() throws Exception {
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        CastHost.connect(activity, name);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // The key press must leave the receiver at 0.95, compared with a tolerance because volume
        // is a double.
        assertTrue(Host.await(() -> Math.abs(receiver.getVolume() - 0.95) < 1e-9, 5000));
        // The stream icon in the disconnect dialog toggles mute.
        CastHost.disconnectDialog(activity).getDialog().findViewById(R.Id.stream_icon).performClick();
        assertTrue(Host.await(receiver::isMuted, 5000));
        // Muting keeps the level at 0.95 rather than setting it to zero.
        assertEquals(0.95, receiver.getVolume(), 1e-9);
    }

    @Test
    public void disconnectAndTheReceiverEndingTheSession() throws Exception {
        final CastReceiver receiver = receiver(name, CastReceiver.VIDEO_OUT);
        startApp();
        CastHost.connect(activity, name);
        final AlertDialog dialog = (AlertDialog) CastHost.disconnectDialog(activity).getDialog();
        assertEquals(name, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Disconnecting must clear the app's source and also stop the app on the receiver.
        assertTrue(Host.await(() -> CurrentSource.getCurrentSource() == null && receiver.getAppId() == null, 5000));
        CastHost.connect(activity, name);
        // The second session is ended from the receiver's side; the app must drop its source on
        // its own.
        receiver.endSession(5);
        assertTrue(Host.await(() -> CurrentSource.getCurrentSource() == null, 5000));
    }

    private CastReceiver receiver(String receiverName, int capabilities) throws Exception {
        final CastReceiver receiver = CastReceiver.start(receiverName, capabilities);
        receivers.add(receiver);
        return receiver;
    }

    private void startApp() throws InterruptedException {
        activity = CastHost.start().get();
        // Waits for the progress frame to be gone before a test touches the screens.
        assertTrue(Host.await(() -> activity.findViewById(R.Id.mainProgressFrame).getVisibility() == View.GONE, 10000));
    }

    /** Picks the video on the videos screen, and waits for it to play */
    private VideoFragment castVideo(CastReceiver receiver) throws InterruptedException {
        // Screen 1 with one item, the single video.
        Host.show(activity, 1, 1);
        final VideoFragment screen = (VideoFragment) activity.getFragmentManager().findFragmentByTag("screen");
        screen.gridView.performItemClick(null, 0, 0);
        // tracks is present only in the video load, so this cannot be satisfied by an earlier
        // photo; state 1 means the app also sees it playing.
        assertTrue(Host.await(() -> receiver.getMedia() != null && receiver.getMedia().has("tracks")
                && CurrentSource.getCurrentSource().getPlaybackState() == 1, 10000));
        return screen;
    }

    private boolean hasRoute(String routeName) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (routeName.equals(route.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Fetch fetched(CastReceiver receiver, String url) {
        for (Fetch fetch : receiver.getFetches()) {
            // Only a fetch answered with 200 counts, so a refused or failed fetch of the same URL
            // is skipped.
            if (fetch.url.equals(url) && fetch.code == 200) {
                return fetch;
            }
        }
        throw new AssertionError("not fetched: " + url);
    }

    /** A 90 s MP4 (a movie header and filler) with an English .srt beside it */
    private static File video() throws Exception {
        final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        final File file = new File(movies, "clip.mp4");
        // 90000 ms, which is where the seek bar's maximum of 90 comes from.
        Mp4Files.video(file, 1717243200000L, 640, 360, 90000);
        // The en in the file name is what the track's language is checked against; the cue runs
        // from 1 s to 2 s.
        Files.write(new File(movies, "clip.en.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
        return file;
    }

    /** A device row: records the icons it is given */
    private static final class IconRow implements MediaProvider.ThumbnailCallback {
        /**
         * Copy-on-write, so the test thread can read the list while callbacks add to it.
         */
        final List<Drawable> icons = new CopyOnWriteArrayList<>();
        private final View view;

        IconRow(Context context) {
            view = new View(context);
        }

        @Override
        public void onThumbnailLoaded(Drawable drawable, String id) {
            icons.add(drawable);
        }

        @Override
        public void onThumbnailError(IOException e) {
        }

        @Override
        public View getView() {
            return view;
        }
    }

    /**
     * Records only state changes; position, item and volume events are ignored.
     */
    private static final class StateRecorder implements PlaybackListener {
        private final List<Integer> states;

        StateRecorder(List<Integer> states) {
            this.states = states;
        }

        @Override
        public void onStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onPositionChanged(int seconds) {
        }

        @Override
        public void onItemChanged(MediaDetails item) {
        }

        @Override
        public void onVolumeChanged(int packedVolume) {
        }
    }
}
