/*
 * Checks two flows on the video screen: a tapped video is handed to another app through a content
 * URI, with a store search offered when no app can play it, and a video recorded through the
 * capture intent joins the list once the app rescans. setUp prepares the app and writes one 30000
 * ms clip to the public Movies folder before any test launches the activity, and Host.finish
 * closes it after each test.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.testing.Mp4Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The video screen: a tapped video opens in another app, and a recorded one joins the list.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {
    private Application app;
    private File movies;
    private MainActivity activity;
    private AbsListView list;

    @After
    public void finish() throws InterruptedException {
        Host.finish();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        Mp4Files.video(new File(movies, "v0.mp4"), 1717243200000L, 640, 360, 30000);
    }

    private void startOnVideos() throws Exception {
        // Launches the activity and waits for the video screen to list its one clip.
        activity = Host.show(Host.launch().get(), 1, 1);
        list = activity.findViewById(R.Id.mainListView);
    }

    @Test
    public void aTappedVideoOpensInAPlayerOrOffersToFindOne() throws Exception {
        startOnVideos();
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The tap starts an ACTION_VIEW intent instead of playing the video in the app.
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through the app's file provider as its "root" path followed by the
        // absolute path, and the read grant lets the receiving app open it.
        assertEquals("content://com.lorsalor.gallerycast.fileprovider/root" + new File(movies, "v0.mp4").getAbsolutePath(),
                view.getData().toString());
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // No app plays it: the dialog offers a store search for one.
        shadowOf(app).checkActivities(true);
        // With activity checks on, no installed app resolves the view intent, so the same tap now
        // shows the dialog instead.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Host.await(() -> true, 0);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title is the file name.
        assertEquals("v0.mp4", shadowOf(dialog).getTitle().toString());
        // Turned off again, so the store intent below is recorded although no store is installed.
        shadowOf(app).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.await(() -> true, 0);
        assertEquals("market://search?q=mp4+player&c=apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRecordedVideoAppearsAfterTheCaptureReturns() throws Exception {
        // The camera feature, together with an activity that answers VIDEO_CAPTURE in the default
        // category, lets the capture intent resolve.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        final ComponentName recorder = new ComponentName("org.example.camera", "org.example.camera.Record");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recorder);
        final IntentFilter records = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        records.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recorder, records);
        startOnVideos();
        assertTrue(Menus.pick(activity, R.Id.menuVideo));
        final ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        assertEquals(3, capture.requestCode);
        // The new clip is written before the result arrives, so the rescan that the result starts
        // finds it.
        Mp4Files.video(new File(movies, "v1.mp4"), 1717243200000L, 640, 360, 30000);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // The screen shows the rescan's progress until it ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.Id.mainProgressFrame).getVisibility());
        // Waits until the list holds two clips; the new one is second.
        Host.show(activity, 1, 2);
        assertEquals("v1.mp4", ((MetaFile) list.getAdapter().getItem(1)).getName());
    }
}
