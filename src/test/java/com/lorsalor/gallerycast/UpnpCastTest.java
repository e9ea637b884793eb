/*
 * Runs the app under Robolectric against a MediaRenderer that each test starts beside it, and
 * checks casting as the user sees it: the device selector, connecting, casting photos and videos,
 * transport and volume control, event subscriptions and teardown. Every test keeps the same order:
 * set the renderer's fields before the app starts, launch the activity, connect to the renderer by
 * its name, then drive views and poll both sides with Host.await until the wanted state appears or
 * the timeout fails the assertion. The @Before and @After pair owns the renderer, so a test that
 * stops it must leave a new, started one in tv.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.source.model.NamedItem;
import com.lorsalor.standin.Fetch;
import com.lorsalor.standin.upnp.MediaRenderer;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;
import com.lorsalor.upnp.error.UpnpException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Casting to the stand-in UPnP renderer through the app's own screens, selector and commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpnpCastTest {
    /**
     * Unique per test instance, so the selector row found by name belongs to this test's renderer
     * and not to one left over from another test.
     */
    private final String name = CastHost.uniqueName("Stand-in TV");
    /**
     * Not final, because tests that stop the renderer put a new one here so that teardown has a
     * running one to stop.
     */
    private MediaRenderer tv = new MediaRenderer(name);
    private MainActivity activity;

    @Before
    public void startTv() throws IOException {
        tv.start();
    }

    @After
    public void stop() throws InterruptedException {
        // The app is finished before the renderer stops, so a session that is still connected is
        // closed while its device can still answer.
        Host.finish();
        tv.stop();
    }

    private void start() throws InterruptedException {
        activity = CastHost.start().get();
    }

    /** Shows the video screen with its one video and casts it. */
    private VideoFragment castVideo() throws Exception {
        // A 640x360 clip of 30000 ms in the public Movies folder; the video test later compares
        // the fetched body with this same file's length.
        Mp4Files.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"),
                1717243200000L, 640, 360, 30000);
        start();
        Host.show(activity, 1, 1);
        CastHost.connect(activity, name);
        final AbsListView list = activity.findViewById(R.Id.mainListView);
        // Waits until the list has laid out its single row, since performItemClick needs the child
        // view.
        assertTrue(Host.await(() -> list.getChildCount() == 1, 5000));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue("playing", Host.await(() -> tv.getTransportState().equals("PLAYING"), 10000));
        // Looked up by its "screen" tag so that seek can call the fragment's SeekBar listener
        // directly.
        return (VideoFragment) activity.getFragmentManager().findFragmentByTag("screen");
    }

    private void seek(VideoFragment videos, int seconds) throws InterruptedException {
        final SeekBar bar = activity.findViewById(R.Id.mainSeekBar);
        // setProgress alone fires no touch callbacks, so onStopTrackingTouch is called by hand to
        // send the seek the way a released finger would.
        bar.setProgress(seconds);
        videos.onStopTrackingTouch(bar);
        // Polls the renderer's position, not the bar, so the assertion proves that the seek
        // reached the device.
        assertTrue("seeked", Host.await(() -> tv.getPosition() >= seconds, 5000));
    }

    @Test
    public void rendererAppearsInTheSelectorWithNameAndIconAndLeavesOnByebye() throws Exception {
        start();
        final ListView list = CastHost.selector(activity);
        // The row must exist in the adapter and also be laid out as a child view, or getChildAt
        // below would return null.
        assertTrue(Host.await(() -> CastHost.row(list, name) >= 0 && list.getChildCount() > CastHost.row(list, name), 10000));
        // A supplier, because the icon arrives after the row and has to be read again on each
        // poll.
        final Supplier<Drawable> icon = () -> ((ImageView) list.getChildAt(CastHost.row(list, name))
                .findViewById(R.Id.deviceImage)).getDrawable();
        assertTrue("icon", Host.await(() -> icon.get() != null, 5000));
        // The device icon is decoded to a bitmap 48 pixels wide.
        assertEquals(48, ((BitmapDrawable) icon.get()).getBitmap().getWidth());

        // Stopping the renderer announces its departure, and its row must leave the selector
        // within 5 s.
        tv.stop();
        assertTrue("gone", Host.await(() -> CastHost.row(list, name) < 0, 5000));
        // A new, started renderer, so @After stops a running one as it does in the other tests.
        tv = new MediaRenderer(name);
        tv.start();
    }

    @Test
    public void aNameWithAnUnclosedParenthesisIsListedWhole() throws Exception {
        // The default renderer is replaced by one whose name ends in an unclosed " (den", and the
        // selector must list that full name.
        tv.stop();
        tv = new MediaRenderer(name + " (den");
        tv.start();
        start();
        final ListView list = CastHost.selector(activity);
        assertTrue(Host.await(() -> CastHost.row(list, name + " (den") >= 0, 10000));
    }

    @Test
    public void connectingLearnsTheMediaKindsAndTheScreenSaysPhotosAreNotTaken() throws Exception {
        // The renderer advertises only MP4 video and MPEG audio, so connecting learns that photos
        // cannot be sent and the app says so in a toast.
        tv.sink = "http-get:*:video/mp4:*,http-get:*:audio/mpeg:*";
        start();
        final MediaStream stream = CastHost.connect(activity, name);
        assertEquals(name, stream.getDeviceName());
        // The toast text is the not-supported string with " Photos." appended.
        assertTrue(Host.await(() -> (activity.getString(R.String.remoteMediaNotSupported) + " Photos.")
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
    }

    @Test
    public void castsTheSelectedPhotoScaledToTheRemoteResolution() throws Exception {
        final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Two photos of different shapes, 360x240 and 300x240, so the fetched size shows which one
        // was sent.
        MediaFiles.jpeg(new File(dcim, "a.jpg"), 360, 240, 1);
        MediaFiles.jpeg(new File(dcim, "b.jpg"), 300, 240, 2);
        start();
        Host.show(activity, 0, 2);
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        // The grid's order is not fixed by file name, so b is the position that holds b.jpg.
        final int b = ((MetaFile) grid.getAdapter().getItem(0)).getName().equals("b.jpg") ? 0 : 1;
        assertTrue(Host.await(() -> grid.getChildCount() == 2, 5000));
        // The photo is selected before connecting; the connection then casts the current
        // selection.
        grid.performItemClick(grid.getChildAt(b), b, grid.getItemIdAtPosition(b));
        CastHost.connect(activity, name);

        assertTrue("played", Host.await(() -> tv.getTransportState().equals("PLAYING"), 15000));
        assertTrue(tv.getMetadata(), tv.getMetadata().contains("<dc:title>b.jpg</dc:title>")
                && tv.getMetadata().contains("object.item.imageItem.photo"));
        // The renderer's first HTTP fetch is the image itself.
        final Fetch fetch = tv.fetched.get(0);
        assertEquals(200, fetch.code);
        assertEquals("image/jpeg", fetch.type);
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(fetch.body, 0, fetch.body.length, bounds);
        // The 300x240 photo is scaled to the remote height of 1080 and keeps its shape: 300 * 1080
        // / 240 = 1350 wide.
        assertEquals(1080, bounds.outHeight);
        assertEquals(1350, bounds.outWidth);
    }

    @Test
    public void castsAVideoShowsItsPositionSeeksPausesAndStops() throws Exception {
        final VideoFragment videos = castVideo();
        final Fetch fetch = tv.fetched.get(0);
        assertEquals("video/mp4", fetch.type);
        // The whole MP4 is served: the fetched body is exactly as long as the file.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4").length(),
                fetch.body.length);
        final SeekBar bar = activity.findViewById(R.Id.mainSeekBar);
        // The bar counts seconds: a max of 30 for the 30000 ms clip.
        assertEquals(30, bar.getMax());
        assertTrue("position shown", Host.await(() -> bar.getProgress() >= 1, 5000));

        seek(videos, 20);
        assertTrue("seek shown", Host.await(() -> bar.getProgress() >= 20, 5000));
        // Paused on the renderer's own remote, the player still knows where
        final MediaStream stream = CurrentSource.getCurrentSource();
        // State changes made on the renderer itself reach the stream as events; playback state 2
        // is paused and 1 is playing.
        tv.setTransportState("PAUSED_PLAYBACK");
        assertTrue("paused there", Host.await(() -> stream.getPlaybackState() == 2, 5000));
        // While paused, the stream still holds the position from the seek to 20 s.
        assertTrue(stream.getPosition() >= 20);
        tv.setTransportState("PLAYING");
        assertTrue("playing again", Host.await(() -> stream.getPlaybackState() == 1, 5000));
        // On a playing cast the video button sends Pause, which this renderer supports.
        activity.findViewById(R.Id.mainVideoButton).performClick();
        assertTrue("paused", Host.await(() -> tv.getTransportState().equals("PAUSED_PLAYBACK"), 5000));

        // Finishing the app stops playback on the renderer before the session ends.
        Host.finish();
        assertEquals("STOPPED", tv.getTransportState());
    }

    @Test
    public void pausesByStopAndResumesBySeekWhereTheRendererHasNoPause() throws Exception {
        // A renderer without Pause: the app must pause with Stop and resume by playing again from
        // the saved position.
        tv.pause = false;
        final VideoFragment videos = castVideo();
        seek(videos, 10);
        final MediaStream stream = CurrentSource.getCurrentSource();
        // The pause shows as STOPPED on the renderer, while the stream itself reports paused (2).
        activity.findViewById(R.Id.mainVideoButton).performClick();
        assertTrue("paused", Host.await(() -> tv.getTransportState().equals("STOPPED") && stream.getPlaybackState() == 2, 10000));

        // Resuming must reach at least the 10 s set by the seek, not the start of the clip.
        activity.findViewById(R.Id.mainVideoButton).performClick();
        assertTrue("resumed", Host.await(() -> tv.getTransportState().equals("PLAYING") && tv.getPosition() >= 10, 10000));

        // Paused again, the video is gone: the renderer stops instead of playing, and the app says so
        activity.findViewById(R.Id.mainVideoButton).performClick();
        assertTrue("paused again", Host.await(() -> tv.getTransportState().equals("STOPPED") && stream.getPlaybackState() == 2, 10000));
        // With the clip deleted during the pause, the next resume fails on the renderer's side,
        // and the app's toast starts with the stuck-transition string.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4").delete());
        activity.findViewById(R.Id.mainVideoButton).performClick();
        assertTrue("reported", Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(activity.getString(R.String.remoteTransitioningStuck)), 10000));
    }

    @Test
    public void volumeKeysAndTheVolumeDialogSetVolumeAndMute() throws Exception {
        start();
        final MediaStream stream = CastHost.connect(activity, name);
        // onKeyDown returns true: the key changes the cast volume and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // One press raises the level to 25, both on the renderer and in the stream.
        assertTrue("volume up", Host.await(() -> tv.getVolume() == 25 && stream.getVolume() == 25, 5000));

        // The first volume key opened this dialog, which is found by its tag.
        final AutoDismissDialog dialog = (AutoDismissDialog) activity.getFragmentManager().findFragmentByTag(AutoDismissDialog.TAG);
        // Keys pressed inside the dialog step the volume as well, by 5 a press, as 25 to 30 shows.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue("up again", Host.await(() -> stream.getVolume() == 30, 5000));
        // Key up must add no step; the 500 ms wait on a condition that is never true gives a wrong
        // step time to show.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Host.await(() -> false, 500);
        assertEquals("one step a press", 30, tv.getVolume());

        // Tapping the stream icon toggles mute.
        dialog.getDialog().findViewById(R.Id.stream_icon).performClick();
        // A muted volume keeps the level 30 in the low bits and sets the sign bit, so the level
        // and the mute share one int.
        assertTrue("muted", Host.await(() -> tv.isMuted() && stream.getVolume() == (30 | 0x80000000), 5000));
        // Advancing the main looper by 3 s with no input lets the dialog's auto-dismiss run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("closed after 3 s", dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void playerSubscribesRenewsAndFollowsTheRenderersEvents() throws Exception {
        // A 3 s lease, so the player has to send RENEW within the 3000 ms the check below allows.
        tv.timeout = "Second-3";
        start();
        final MediaStream stream = CastHost.connect(activity, name);
        // Renewed before the lease ends
        assertTrue("subscribed, renewed", Host.await(() -> tv.requests.contains("SUBSCRIBE RenderingControl")
                && tv.requests.contains("RENEW AVTransport"), 3000));
        // A state change on the renderer reaches the stream only through the subscription.
        tv.setTransportState("PLAYING");
        assertTrue("event", Host.await(() -> stream.getPlaybackState() == 1, 5000));
    }

    @Test
    public void aLeaseWithoutEndStillDeliversEvents() throws Exception {
        // This lease gives no number of seconds, and events must still arrive.
        tv.timeout = "Second-infinite";
        start();
        final MediaStream stream = CastHost.connect(activity, name);
        tv.setTransportState("PLAYING");
        assertTrue("event", Host.await(() -> stream.getPlaybackState() == 1, 5000));
    }

    @Test
    public void disconnectReleasesTheSessionAndUnsubscribes() throws Exception {
        start();
        CastHost.connect(activity, name);
        ((AlertDialog) CastHost.disconnectDialog(activity).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the disconnect dialog clears the current source and cancels both
        // subscriptions.
        assertTrue("released", Host.await(() -> CurrentSource.getCurrentSource() == null
                && tv.requests.contains("UNSUBSCRIBE AVTransport") && tv.requests.contains("UNSUBSCRIBE RenderingControl"), 5000));
    }

    @Test
    public void aConnectedRendererThatLeavesEndsTheSessionWithoutAnUncaughtException() throws Exception {
        start();
        CastHost.connect(activity, name);
        // A thread-safe list, because the handler may run on any thread.
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from every thread are collected here, so a crash on a background
        // thread fails this test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            tv.stop();
            assertTrue("ended", Host.await(() -> CurrentSource.getCurrentSource() == null, 5000));
            // Allows one more second for an exception thrown after the session ended.
            Host.await(() -> !uncaught.isEmpty(), 1000);
            // Compared as text, so a failure prints the exceptions that were collected.
            assertEquals("[]", uncaught.toString());
        } finally {
            // Restored whatever the outcome, so other tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // As in the byebye test, teardown expects a running renderer.
        tv = new MediaRenderer(name);
        tv.start();
    }

    @Test
    public void aSoapFaultBecomesTheActionsMessageWithTheUpnpError() throws Exception {
        start();
        final MediaStream stream = CastHost.connect(activity, name);
        try {
            // Pause with nothing playing makes the renderer answer with a SOAP fault.
            stream.pause();
            fail("paused with nothing playing");
        } catch (UpnpException e) {
            assertEquals(activity.getString(R.String.remotePauseFailed), e.getMessage());
            // The exception's message is the localised text for the failed action, and its cause
            // holds the UPnP error code from the fault.
            assertEquals("701", ((NamedItem) e.getCause()).getErrorCode());
        }
    }
}
