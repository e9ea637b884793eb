/*
 * Runs MainActivity against NmiHost serving a temporary folder that holds one JPEG and one mp4
 * filled with noise. It checks that the remote items are listed and shown, shared over a loopback
 * HTTP URL, served by the app's server, deleted, imported with a progress notification, offered to
 * an importer app, and left out when useNMI is off. setUp writes the folder and installs NmiHost
 * after Host.prepare, and tearDown finishes the host and then disconnects NmiHost. start waits for
 * the single grid cell and returns its item, and select also clicks that item.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.ipc.SearchEntry;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.nmiserver.NmiHost;
import com.lorsalor.testing.Http;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.thumbnail.ThumbnailView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;

/**
 * Remote media from the NMI service (its stand-in serving a folder): listing, showing, sharing,
 * deleting, casting and importing them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteMediaTest {
    /**
     * TemporaryFolder removes the served folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File photo;
    private MainActivity activity;
    private AbsListView grid;

    @Before
    public void setUp() throws Exception {
        final File remote = tmp.newFolder("nmi");
        photo = MediaFiles.jpeg(new File(remote, "trip/beach.jpg"), 400, 300, 1);
        // 60 << 10 is 61440 bytes of random data, not a real video; the fixed seed makes the bytes
        // the same on every run.
        final byte[] noise = new byte[60 << 10];
        new Random(2).nextBytes(noise);
        Files.write(new File(remote, "clip.mp4").toPath(), noise);
        Host.prepare(app);
        // The folder is the served root, which is why the items' paths read /trip/beach.jpg and
        // /clip.mp4.
        NmiHost.install(app, remote);
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.finish();
        // NmiHost is disconnected only after the activity is finished.
        NmiHost.disconnect(app);
    }

    private MetaFile start() throws InterruptedException {
        activity = Host.show(Host.launch().get(), 0, 1);
        grid = activity.findViewById(R.Id.mainGridView);
        // The grid holds only the photo; the mp4 goes to the list on screen 1.
        assertTrue(Host.await(() -> grid.getChildCount() == 1, 10000));
        return (MetaFile) grid.getAdapter().getItem(0);
    }

    private MetaFile select() throws InterruptedException {
        final MetaFile item = start();
        // The click selects the item, so the menu actions that follow act on it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return item;
    }

    @Test
    public void remoteMediaAreListedAndShown() throws Exception {
        final MetaFile item = start();
        // A remote item's file is a SearchEntry, and its path is relative to the served root.
        assertTrue(item.file instanceof SearchEntry);
        assertEquals("/trip/beach.jpg", item.file.getCanonicalPath());
        final ThumbnailView thumbnail = (ThumbnailView) grid.getChildAt(0);
        grid.performItemClick(thumbnail, 0, 0);
        final PhotoPreviewWidget widget = FileBrowserFragment.forActivity(activity).getWidget();
        assertTrue(Host.await(() -> widget.getCenterLoader().getBitmap() != null, 10000));
        final Bitmap shown = widget.getCenterLoader().getBitmap();
        // An aspect of 400/300, about 1.333 within 0.01, shows the photo kept its shape, whatever
        // size it was decoded at.
        assertEquals(400f / 300, (float) shown.getWidth() / shown.getHeight(), 0.01);
        // The photo's noise, not the fallback icon
        final Bitmap thumb = thumbnail.releaseBitmap();
        final HashSet<Integer> colors = new HashSet<>();
        for (int x = 0; x < thumb.getWidth(); x++) {
            for (int y = 0; y < thumb.getHeight(); y++) {
                colors.add(thumb.getPixel(x, y));
            }
        }
        assertTrue(colors.size() > 1000);

        // Switches to screen 1, where the single video must be listed.
        Host.show(activity, 1, 1);
        final AbsListView videos = activity.findViewById(R.Id.mainListView);
        assertEquals("/clip.mp4", ((MetaFile) videos.getAdapter().getItem(0)).file.getCanonicalPath());
    }

    @Test
    public void remoteItemIsSharedCastAndDeleted() throws Exception {
        final MediaFile item = (MediaFile) select();
        final byte[] bytes = Files.readAllBytes(photo.toPath());
        // clickMenuItem goes through the shadow, without the shown-and-enabled check that
        // Menus.pick makes.
        shadowOf(activity).clickMenuItem(R.Id.menuShare);
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("127.0.0.1", shared.getHost());
        assertArrayEquals(bytes, Http.get(shared.toString()));

        final ServerFragment server = ServerFragment.forActivity(activity);
        // The app's server starts asynchronously, so the test waits for it before asking for a
        // resource URI.
        assertTrue(Host.await(() -> server.getServer() != null, 10000));
        assertArrayEquals(bytes, Http.get(server.getServer().getResourceUri(item, InetAddress.getLoopbackAddress(), item.getName())));

        // The delete item is checked through Menus.open, because clickMenuItem below does not
        // check whether it is enabled.
        assertTrue(Menus.open(activity).findItem(R.Id.menuDelete).isEnabled());
        shadowOf(activity).clickMenuItem(R.Id.menuDelete);
        // The photo in the served folder must be gone, so the delete went through to the service.
        assertFalse(photo.exists());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void importCopiesWithProgressAndListsTheCopy() throws Exception {
        select();
        final Menu menu = Menus.open(activity);
        assertTrue(menu.findItem(R.Id.menuImport).isVisible() && menu.findItem(R.Id.menuImport).isEnabled());
        // A longer file of the same name is replaced
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        // The existing copy is 1000 bytes longer than the photo, so comparing the bytes afterwards
        // shows the file was replaced whole, not overwritten in place.
        Files.write(copy.toPath(), new byte[(int) photo.length() + 1000]);
        shadowOf(activity).clickMenuItem(R.Id.menuImport);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The import's notification has id 512, and it must have a registered channel and an
        // immutable content intent.
        Notification notification = shadowOf(notifications).getNotification(512);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertTrue(notification.contentIntent.isImmutable());
        int progress = 0;
        final long end = System.currentTimeMillis() + 10000;
        // Polls until the notification is cancelled or 10 seconds pass. Each turn runs one
        // main-looper task so the import's posted updates apply, or sleeps 10 ms when the looper
        // is idle; the highest progress seen is kept.
        while ((notification = shadowOf(notifications).getNotification(512)) != null && System.currentTimeMillis() < end) {
            // The notification's custom view is inflated so the progress bar's value can be read.
            final ProgressBar bar = notification.contentView.apply(app, null).findViewById(R.Id.notificationProgress);
            progress = Math.max(progress, bar.getProgress());
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
        assertNull(notification);
        assertEquals(50, progress);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        // The copy is added to the grid asynchronously after the import ends.
        assertTrue(Host.await(() -> grid.getAdapter().getCount() == 2, 5000));
        final MetaFile listed = (MetaFile) grid.getAdapter().getItem(0);
        final MetaFile other = (MetaFile) grid.getAdapter().getItem(1);
        // Either item may come first, so the local one is picked by its file type, and its wrapped
        // file must be the copy.
        assertEquals(copy, ((LocalFile) (listed.file instanceof LocalFile ? listed : other).file).file);
    }

    @Test
    public void importOfAVanishedFileIsReported() throws Exception {
        select();
        // The photo is deleted after it was listed and selected, so the import finds no file.
        assertTrue(photo.delete());
        shadowOf(activity).clickMenuItem(R.Id.menuImport);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification must be removed on failure as well.
        assertTrue(Host.await(() -> shadowOf(notifications).getNotification(512) == null, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file: /trip/beach.jpg"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg").exists());
        // A failed import adds nothing to the list.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void remoteVideoServedOnLoopbackOffersTheImporter() throws Exception {
        final String importer = "com.lanmebex.nexususb.importer";
        final ComponentName main = new ComponentName(importer, importer + ".Main");
        // The importer is registered as a launcher activity, so the package manager reports it
        // installed and launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        start();
        Host.show(activity, 1, 1);
        final AbsListView videos = activity.findViewById(R.Id.mainListView);
        ((VideoFragment) activity.getFragmentManager().findFragmentByTag("screen")).castItem((MediaFile) videos.getAdapter().getItem(0));
        assertTrue(Host.await(() -> activity.getFragmentManager().findFragmentByTag(ImporterDialog.TAG) != null, 5000));
        final DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ImporterDialog.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void remoteMediaStayOutWhenNmiIsOff() throws Exception {
        // With useNMI false, remote items must stay out even though the service is installed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useNMI", false).commit();
        // A local JPEG gives the grid its one expected item.
        MediaFiles.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "local.jpg"), 400, 300, 3);
        // start() waits for the scan's end
        final MetaFile item = start();
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(item.file instanceof LocalFile);
    }
}
