/*
 * Drives MainActivity through its photo-screen menu items and preferences against the three photos
 * in the camera folder. It checks what a user would see: the viewer's drawing, the action bar and
 * grid visibility, started intents, toasts, media-store rows, a printed page and the grid cells.
 * Each test calls start, which launches the activity through Host, picks up the grid and the
 * preview widget, and waits until the first photo is decoded. Host.prepare and Host.finish bracket
 * every test. Platform parts that have no working backend here are replaced by an images-table
 * content provider, a PdfDocument shadow that draws pages on bitmaps, and proxy fakes for the
 * print service and the cast target.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.MetaFileFactory;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.thumbnail.CaptionThumbnailView;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;
import com.lorsalor.widget.PhotoViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The photo screen's menu actions and the preferences, as a user reaches them from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoActionsTest.PdfPages.class)
public class PhotoActionsTest {
    /**
     * activity, grid and widget stay null until start runs, so each test must call start before
     * using them.
     */
    private Application app;
    private File dcim;
    private MainActivity activity;
    private AbsListView grid;
    private PhotoPreviewWidget widget;

    @After
    public void finish() throws InterruptedException {
        // JUnit runs this after every test, including failed ones.
        Host.finish();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host.prepare must run before cameraPhotos and before any launch; dcim is the folder the
        // tests add files to, delete files from and compare against.
        Host.prepare(app);
        dcim = Host.cameraPhotos();
    }

    /** Starts the app; the first photo (the newest, p2) is selected once the list is in. */
    private void start() throws Exception {
        // The 3 matches the three photos the grid is later checked to hold, and
        // Host.show(activity, 0, 4) is used the same way after a fourth photo is added.
        activity = Host.show(Host.launch().get(), 0, 3);
        grid = activity.findViewById(R.Id.mainGridView);
        widget = FileBrowserFragment.forActivity(activity).getWidget();
        // start fails the test rather than returning if the first photo is not shown within 10
        // seconds.
        assertTrue(Host.await(() -> shown(0), 10000));
    }

    private boolean shown(int position) {
        // A position counts as shown only when all four checks hold: the widget is at that
        // position, it has a center loader, the loader's source is the adapter's very object at
        // that position (compared by identity), and the bitmap is decoded. A bitmap left over from
        // another photo fails the source check.
        return widget.getPosition() == position && widget.getCenterLoader() != null
                && widget.getCenterLoader().getSource() == grid.getAdapter().getItem(position)
                && widget.getCenterLoader().getBitmap() != null;
    }

    private String name(int position) {
        // The grid's adapter items are cast to MetaFile, so this throws if an item of another type
        // is at that position.
        return ((MetaFile) grid.getAdapter().getItem(position)).getName();
    }

    /** The viewer draws the 300 x 200 photo turned a quarter: taller than wide, fitting its width. */
    private boolean turned() {
        final PhotoViewer viewer = activity.findViewById(R.Id.mainImage);
        // Returns false before anything is drawn while the first photo is not loaded, so
        // Host.await keeps polling.
        if (widget.getPosition() != 0 || widget.getCenterLoader() == null || widget.getCenterLoader().getBitmap() == null) {
            return false;
        }
        // The whole viewer is drawn into an offscreen bitmap, so the check sees the viewer's own
        // rotation and scaling as the user would.
        final Bitmap drawn = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.draw(new Canvas(drawn));
        int height = 0;
        // Counts the fully opaque pixels down the middle column; the transparent area around the
        // photo is left out, so the count is the drawn photo's height.
        for (int y = 0; y < drawn.getHeight(); y++) {
            height += Color.alpha(drawn.getPixel(drawn.getWidth() / 2, y)) == 255 ? 1 : 0;
        }
        // A 300 x 200 photo turned a quarter is 200 wide and 300 tall, so fitted to the width its
        // height is 3/2 of it. Example: a 400-pixel-wide viewer needs a count of 598 to 602
        // against the expected 600.
        return Math.abs(height - drawn.getWidth() * 3 / 2) < 3;
    }

    @Test
    public void rotateTurnsThePhotoInTheViewerAndItStaysTurned() throws Exception {
        start();
        // pick asserts that the item is shown and enabled, and its result is whether the activity
        // handled it.
        assertTrue(Menus.pick(activity, R.Id.menuRotateRight));
        assertTrue(Host.await(() -> turned(), 5000));
        // Away and back (taps apart, not a double tap): the copy in the list keeps the new orientation.
        for (int position : new int[]{1, 0}) {
            Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 100);
            // getChildAt indexes the visible children, which matches adapter positions only while
            // the grid is scrolled to the top, as it is here.
            grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
            assertTrue(Host.await(() -> shown(position), 5000));
        }
        assertTrue(Host.await(() -> turned(), 5000));
        // The rotation is read from the list's own item, so the turn must be stored on that object
        // as exactly 90 degrees, not only applied to the bitmap.
        assertEquals(90f, ((BaseImage) grid.getAdapter().getItem(0)).getRotation(), 0);
    }

    @Test
    public void fullScreenHidesTheActionBarAndADoubleTapBringsItBack() throws Exception {
        start();
        assertTrue(Menus.pick(activity, R.Id.menuFullScreen));
        assertFalse(activity.getActionBar().isShowing());
        // Full screen hides the grid with GONE, so it takes no space, rather than with INVISIBLE.
        assertEquals(View.GONE, grid.getVisibility());

        final PhotoViewer viewer = activity.findViewById(R.Id.mainImage);
        // Both taps use one base time, so the second down comes exactly 100 ms after the first.
        // Each up follows its down by 30 ms, which keeps the pair within the default double-tap
        // timeout.
        final long t = SystemClock.uptimeMillis() + 1000;
        final int x = viewer.getWidth() / 2;
        final int y = viewer.getHeight() / 2;
        for (long down : new long[]{t, t + 100}) {
            // Both taps hit the viewer's center, so the second falls within the double-tap slop of
            // the first.
            viewer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        // The action bar comes back asynchronously, so the test waits for it; the grid must then
        // be visible again.
        assertTrue(Host.await(() -> activity.getActionBar().isShowing(), 2000));
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void slideshowStepsThroughThePhotosAndEndsInNormalMode() throws Exception {
        start();
        // commit writes the preference synchronously, and it is set before the menu pick so the
        // slideshow starts with this delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slideShowDelay", "1").commit();
        assertTrue(Menus.pick(activity, R.Id.menuSlideshow));
        // The slideshow starts in full screen, and the action bar must stay hidden between steps.
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(Host.await(() -> shown(1), 3000));
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(Host.await(() -> shown(2), 3000));
        // No photo after the last: back in normal mode.
        assertTrue(Host.await(() -> activity.getActionBar().isShowing(), 3000));
        // Ending the slideshow must also restore the grid, not only the action bar.
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void slideshowLoopsInListOrderUntilTouched() throws Exception {
        start();
        // Loop on, with the same delay; both values are committed before the slideshow starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slideShowDelay", "1")
                .putBoolean("slideShowLoop", true).commit();
        final List<Object> seen = new ArrayList<>();
        assertTrue(Menus.pick(activity, R.Id.menuSlideshow));
        // After the last photo the loop comes back to the first.
        assertTrue(Host.await(() -> {
            // Records each current file once, in the order it appears; polls that see the same
            // object again are skipped, and objects are compared by identity.
            final Object item = widget.getCurrentFile();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != item) {
                seen.add(item);
            }
            // Four entries means the three photos plus one return to the first.
            return seen.size() == 4;
        }, 6000));
        for (int i = 0; i < 4; i++) {
            // i % 3 maps the fourth entry back to item 0, so the sequence must be items 0, 1, 2, 0
            // in list order.
            assertEquals(grid.getAdapter().getItem(i % 3), seen.get(i));
        }
        assertFalse(activity.getActionBar().isShowing());
        final PhotoViewer viewer = activity.findViewById(R.Id.mainImage);
        final long t = SystemClock.uptimeMillis();
        // A single down event, with no up, ends the looping slideshow and brings back the action
        // bar.
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(Host.await(() -> activity.getActionBar().isShowing(), 3000));
    }

    @Test
    public void shareSendsAContentUriThatOpensToThePhoto() throws Exception {
        start();
        assertTrue(Menus.pick(activity, R.Id.menuShare));
        // Share starts a chooser, and the actual ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The read-grant flag must be set, or the chosen app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        final File photo = new File(dcim, "p2.jpg");
        // The URI is the app's file-provider authority, then a root segment, then the file's
        // absolute path, so p2 is the first (newest) photo.
        assertEquals("content://com.lorsalor.gallerycast.fileprovider/root" + photo.getAbsolutePath(), uri.toString());
        // Reading through the content resolver checks that the provider serves the file's exact
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    /** The media store's images table: one row per path, deletable by id. */
    public static class ImagesTable extends MediaScanTaskTest.SlowMediaStore {
        /**
         * Static, so the provider instance Robolectric creates and the test share one list. A
         * path's index is its row id, and a deleted row is kept as null so that later ids don't
         * shift.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the _ID column is returned, whatever projection is asked for; the path to look
            // up is always args[0].
            final MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            // Example: with paths [p2, p1], a query for p1's path gives one row with id 1, and an
            // unknown path gives an empty cursor.
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[]{paths.indexOf(args[0])});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            assertEquals("_id=?", selection);
            // set returns the old value, so a live row reports 1 deleted and a row already nulled
            // reports 0; an id past the list's end throws.
            return paths.set(Integer.parseInt(args[0]), null) == null ? 0 : 1;
        }
    }

    @Test
    public void deleteRemovesTheFileItsMediaStoreRowAndTheListItem() throws Exception {
        start();
        final File p2 = new File(dcim, "p2.jpg");
        final File p1 = new File(dcim, "p1.jpg");
        // The list is static and outlives a test, so it is cleared first. Rows match only on exact
        // string equality, so the stored paths are canonical.
        ImagesTable.paths.clear();
        ImagesTable.paths.add(p2.getCanonicalPath());
        ImagesTable.paths.add(p1.getCanonicalPath());
        // Registers the fake under the media store's authority, so the app's queries and deletes
        // reach it.
        Robolectric.setupContentProvider(ImagesTable.class, MediaStore.AUTHORITY);
        // A file already gone: the failure is shown and the item stays.
        assertTrue(p2.delete());
        assertTrue(Menus.pick(activity, R.Id.menuDelete));
        assertEquals("Delete Failed p2.jpg", ShadowToast.getTextOfLatestToast());
        assertEquals(3, grid.getAdapter().getCount());
        // Row 0 (p2) must still be there: a failed file delete leaves the media store alone.
        assertNotNull(ImagesTable.paths.get(0));

        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        // Deleting acts on the selected photo, so p1 is shown before the second delete.
        assertTrue(Host.await(() -> shown(1), 5000));
        assertTrue(Menus.pick(activity, R.Id.menuDelete));
        assertFalse(p1.exists());
        assertNull(ImagesTable.paths.get(1));
        assertEquals(2, grid.getAdapter().getCount());
        // With p1 gone, p0, which was third, moves into position 1.
        assertEquals("p0.jpg", name(1));
    }

    /**
     * PdfDocument's native side is missing here: pages are drawn on bitmaps and written as PNGs.
     */
    @Implements(PdfDocument.class)
    public static class PdfPages {
        /**
         * The pages of this one document, in the order startPage was called; writeTo writes them
         * all, so finishPage has nothing to do.
         */
        private final List<Bitmap> pages = new ArrayList<>();

        /**
         * The empty constructor keeps the real constructor's setup from running.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // The bitmap has the page's size at one pixel per point, and it is white so that areas
            // left unpainted read as Color.WHITE in the print test.
            final Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            pages.add(page);
            // Page's constructor is reached by reflection, and the Canvas handed to it draws
            // straight into this bitmap.
            final Constructor<PdfDocument.Page> constructor = PdfDocument.Page.class
                    .getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            constructor.setAccessible(true);
            return constructor.newInstance(new Canvas(page), info);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) {
            for (Bitmap page : pages) {
                // The pages are written back to back as PNGs; decoding the output with
                // BitmapFactory reads the first one, which is enough for a one-page job.
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        @Implementation
        protected void close() {
        }
    }

    /** An implementation of the interface whose calls go to calls; zero or false where it gives null. */
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> calls) {
        // The proxy implements only the one interface and is loaded through that interface's class
        // loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals is answered by identity instead of going to calls, where a null result would
            // turn into false and make every proxy unequal to itself. hashCode and toString still
            // go to calls.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            final Object result = calls.apply(method.getName(), args);
            final Class<?> returned = method.getReturnType();
            // Only a null result for a primitive, non-void return is replaced, since unboxing null
            // would throw. Example: an int method whose call gives null returns 0, and a boolean
            // one returns false.
            return result != null || !returned.isPrimitive() || returned == void.class ? result
                    : returned == boolean.class ? (Object) false : (Object) 0;
        }));
    }

    @Test
    public void aVideoPickedFromThePhotoListIsCastAsItIs() throws Exception {
        start();
        final List<Object> sent = new ArrayList<>();
        // The fake cast target records every object passed to setSource and answers every other
        // call with null, false or 0.
        final MediaStream device = fake(MediaStream.class, (method, args) -> {
            if (method.equals("setSource")) {
                sent.add(args[0]);
            }
            return null;
        });
        // A 640 x 360 video file is written into dcim, wrapped as a media file, and added straight
        // to the adapter instead of being found by a scan.
        final MediaFile video = MetaFileFactory.createMediaFile(EntryFactory.wrap(
                Mp4Files.video(new File(dcim, "v.mp4"), 1717243200000L, 640, 360, 30000)), app);
        widget.getAdapter().addItem(video);
        // CurrentSource is global, so it is reset in finally to keep the fake from reaching other
        // tests.
        CurrentSource.setCurrentSource(device);
        try {
            final int position = widget.getAdapter().indexOf(video);
            grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
            // contains compares with equals, so the object passed to setSource must equal the
            // added video itself, not a converted copy.
            assertTrue(Host.await(() -> sent.contains(video), 5000));
        } finally {
            CurrentSource.setCurrentSource(null);
        }
    }

    @Test
    public void printRendersThePhotoForThePrintService() throws Exception {
        start();
        // The print service: it takes the job, lays it out on A4 and has it written.
        final Object[] job = new Object[3];
        final IPrintManager service = fake(IPrintManager.class, (method, args) -> {
            if (method.equals("print")) {
                System.arraycopy(args, 0, job, 0, 3);
            }
            return null;
        });
        // The activity's context here is the application's, so the manager is bound to the activity.
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext()))
                .setSystemService(Context.PRINT_SERVICE, new PrintManager(activity, service, 0, 0));
        assertTrue(Menus.pick(activity, R.Id.menuCloudPrint));
        // The print call happens asynchronously, so the test waits for the adapter to appear in
        // job[1].
        assertTrue(Host.await(() -> job[1] != null, 5000));
        assertEquals("p2.jpg", job[0]);

        final IPrintDocumentAdapter document = (IPrintDocumentAdapter) job[1];
        // A4 turned to landscape, at 300 dpi with no margins; the resolution's id and label
        // strings play no part.
        final PrintAttributes page = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        final Object[] done = new Object[2];
        // start, then layout, then write is the order in which the print framework drives an
        // adapter. layout reports back through its callback, and done[0] is polled for that.
        document.start();
        document.layout(null, page, fake(ILayoutResultCallback.class, (method, args) -> {
            if (method.equals("onLayoutFinished")) {
                // The first argument of onLayoutFinished is what is waited on; its contents are
                // not checked.
                done[0] = args[0];
            }
            return null;
        }), new Bundle(), 1);
        assertTrue(Host.await(() -> done[0] != null, 5000));
        final File out = new File(app.getCacheDir(), "printed");
        document.write(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                fake(IWriteResultCallback.class, (method, args) -> {
                    // Any onWrite callback other than onWriteStarted ends the write, so a failure
                    // or a cancel is recorded by name and shown by the assertion below instead of
                    // running into the timeout.
                    if (method.startsWith("onWrite") && !method.equals("onWriteStarted")) {
                        done[1] = method;
                    }
                    return null;
                }), 2);
        assertTrue(Host.await(() -> done[1] != null, 5000));
        assertEquals("onWriteFinished", done[1]);
        // A4 landscape is 841 x 595 points: the 3:2 photo fills the width, with white above and below.
        final Bitmap printed = BitmapFactory.decodeFile(out.getPath());
        // The PdfPages shadow draws one pixel per point, so the decoded page is 841 wide.
        assertEquals(841, printed.getWidth());
        // A 3:2 photo fitted to 841 wide is about 561 tall, which leaves about 17 white rows at
        // the top and at the bottom of the 595 rows. So rows 10 and 585 are white, while rows 30
        // and 565 are inside the photo.
        assertEquals(Color.WHITE, printed.getPixel(420, 10));
        assertEquals(Color.WHITE, printed.getPixel(420, 585));
        assertTrue(printed.getPixel(420, 30) != Color.WHITE && printed.getPixel(420, 565) != Color.WHITE);
    }

    @Test
    public void aNewShotAppearsAfterTheCameraReturns() throws Exception {
        // The camera feature is declared before start, so it is in place before any menu is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        start();
        assertTrue(Menus.pick(activity, R.Id.menuCamera));
        // The camera is started for a result, and the result is delivered back below with the same
        // intent.
        final ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", capture.intent.getAction());
        assertEquals(2, capture.requestCode);
        // The new shot is written before the result is delivered, so it is on disk when the list
        // refreshes; it is expected first as the newest.
        MediaFiles.cameraJpeg(new File(dcim, "p3.jpg"), 300, 200, 3, 1, "2024:05:04 10:00:00");
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The list must reach four items before its first name is read.
        Host.show(activity, 0, 4);
        assertEquals("p3.jpg", name(0));
    }

    @Test
    public void preferencesOpenWithEveryKeyAndAChangeComesBackToTheScreen() throws Exception {
        start();
        assertTrue(Menus.pick(activity, R.Id.menuPreferences));
        final ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // The preferences screen is started for a result with request code 256, and its result is
        // fed back by hand below.
        assertEquals(256, open.requestCode);
        // The screen is built from the exact intent the activity sent, so whatever the activity
        // put in it reaches the screen.
        final Preferences screen = Robolectric.buildActivity(Preferences.class, open.intent).setup().get();
        for (String key : new String[]{"useNMI", "useFlash", "localSearchLocation", "mediaMetadata",
                "photoHighQuality", "photoHistogram", "photoSort", "photoThumbnailView", "remoteResolution",
                "slideShowLoop", "slideShowRandom", "slideShowDelay", "alwaysScale", "landThumbPercent",
                "maxMegapixels"}) {
            // The key name is the assertion message, so a missing key is named when the test
            // fails.
            assertNotNull(key, screen.findPreference(key));
        }
        // gestureOverlayInt must be absent from this screen.
        assertNull(screen.findPreference("gestureOverlayInt"));
        assertEquals("Where GalleryCast looks for photos and videos on this device",
                screen.findPreference("localSearchLocation").getSummary().toString());
        assertEquals("GalleryCast sends photos to the remote display at a higher quality",
                screen.findPreference("photoHighQuality").getSummary().toString());
        // The free build: the full version's keys are off.
        for (String key : new String[]{"photoHistogram", "photoHighQuality", "slideShowRandom", "photoSort", "remoteResolution"}) {
            assertFalse(key, screen.findPreference(key).isEnabled());
        }
        // slideShowLoop stays enabled in this build, unlike the keys above.
        assertTrue(screen.findPreference("slideShowLoop").isEnabled());

        // Photo details turned on: the viewer reads them for its overlay and keeps the photo.
        ((CheckBoxPreference) screen.findPreference("mediaMetadata")).setChecked(true);
        screen.finish();
        // receiveResult passes on whatever result code and intent the screen set before finishing,
        // as the framework would deliver them.
        shadowOf(activity).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // shown(0) proves the same photo stayed, and a non-null task proves the loader started new
        // work for it after the change.
        assertTrue(Host.await(() -> shown(0) && widget.getCenterLoader().getTask() != null, 5000));
    }

    @Test
    public void theThumbnailStyleRebuildsTheGridCells() throws Exception {
        start();
        // The new style is written to preferences directly, and the extra in the returned intent
        // marks that key as changed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoThumbnailView", "caption").commit();
        assertTrue(Menus.pick(activity, R.Id.menuPreferences));
        final ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("photoThumbnailView", true));
        assertTrue(Host.await(() -> grid.getChildAt(0) instanceof CaptionThumbnailView, 5000));
        final CaptionThumbnailView cell = (CaptionThumbnailView) grid.getChildAt(0);
        // The cell was fetched once the grid held a caption cell, and the test then waits until
        // that cell gives a bitmap.
        assertTrue(Host.await(() -> cell.releaseBitmap() != null, 5000));
    }

    @Test
    public void theCastItemNeedsWifiThenOpensTheDeviceSelector() throws Exception {
        start();
        // With Wi-Fi off the item is still handled, but it only shows a toast and adds no dialog
        // fragment.
        Host.setWifi(app, false);
        assertTrue(Menus.pick(activity, R.Id.menuRemote));
        assertEquals("Casting requires Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("remoteDisplay"));

        Host.setWifi(app, true);
        assertTrue(Menus.pick(activity, R.Id.menuRemote));
        Host.await(() -> true, 0);
        // With Wi-Fi on, the selector is added as a dialog fragment tagged remoteDisplay, and its
        // dialog is showing, with a device list backed by DeviceListAdapter.
        assertTrue(activity.getFragmentManager().findFragmentByTag("remoteDisplay") instanceof DeviceSelectorDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        final AbsListView devices = ShadowDialog.getLatestDialog().findViewById(R.Id.deviceList);
        assertTrue(devices.getAdapter() instanceof DeviceListAdapter);
    }
}
