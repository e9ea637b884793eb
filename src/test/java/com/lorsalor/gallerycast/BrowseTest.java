/*
 * Exercises the photo and video screens with media written into shared storage before launch: grid
 * order and thumbnails, picking and flipping in the viewer, multi-touch zoom, recreation and saved
 * state, thumbnail views switched between files, and tiles drawn for a zoomed photo. setUp
 * prepares the host and writes the camera photos before each test. Every test launches through
 * startWithPhotos, which expects three items on screen 0. pickFirstPhoto and assertShown tie the
 * grid to the viewer: a photo counts as shown only when the widget's position, its centre loader's
 * source and bitmap, and the grid's checked item all agree.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsalor.choice.ChoiceModeHelper;
import com.lorsalor.choice.ListViewCompat;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;
import com.lorsalor.thumbnail.ThumbnailView;
import com.lorsalor.thumbnail.TwoLineThumbnailView;
import com.lorsalor.widget.BitmapHolder;
import com.lorsalor.widget.PhotoViewer;
import com.lorsalor.widget.loader.RegionTileLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Start and browse: the photo screen lists the photos from storage with their thumbnails, the
 * viewer shows the picked photo and flips.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    @After
    public void finish() throws InterruptedException {
        Host.finish();
    }

    @Before
    public void setUp() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        // The tests expect this to give p0.jpg to p2.jpg, three files in all, looked up by name
        // below.
        Host.cameraPhotos();
    }

    private static MainActivity startWithPhotos(ActivityController<MainActivity> controller) throws Exception {
        // Screen 0 with three items, the three camera photos written in setUp.
        return Host.show(Host.launch(controller).get(), 0, 3);
    }

    @Test
    public void startsAndListsThePhotosWithTheirThumbnails() throws Exception {
        final MainActivity activity = startWithPhotos(Robolectric.buildActivity(MainActivity.class));
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        // Newest first, the default order.
        assertEquals("p2.jpg", ((MetaFile) grid.getAdapter().getItem(0)).getName());
        assertEquals("p0.jpg", ((MetaFile) grid.getAdapter().getItem(2)).getName());
        Bitmap previous = null;
        // Each visible cell must get its own file, then its own bitmap, and no two neighbouring
        // cells may share one, as a shared placeholder would.
        for (int i = 0; i < grid.getChildCount(); i++) {
            final ThumbnailView view = (ThumbnailView) grid.getChildAt(i);
            assertTrue(Host.await(() -> view.getThumbnailSource() != null, 5000));
            // A one-element array carries the bitmap out of the lambda, which can only capture
            // effectively final locals.
            final Bitmap[] thumbnail = new Bitmap[1];
            // The bitmap is released inside the wait, so the first non-null result ends the wait
            // and is kept for the checks below.
            assertTrue(Host.await(() -> (thumbnail[0] = view.releaseBitmap()) != null, 5000));
            // The Exif thumbnail (4:3), not the shared placeholder.
            assertEquals(4f / 3, thumbnail[0].getWidth() / (float) thumbnail[0].getHeight(), 0.05f);
            assertNotSame(previous, thumbnail[0]);
            previous = thumbnail[0];
        }
    }

    /** Starts with the photos and picks the first. */
    private static MainActivity pickFirstPhoto() throws Exception {
        final MainActivity activity = startWithPhotos(Robolectric.buildActivity(MainActivity.class));
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        // Clicks the first cell with its view, position and id, as a real tap would.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        assertShown(FileBrowserFragment.forActivity(activity).getWidget(), grid, 0);
        return activity;
    }

    @Test
    public void pickingAPhotoShowsItAndASwipeOrEdgeTapFlips() throws Exception {
        final MainActivity activity = pickFirstPhoto();
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        final PhotoViewer viewer = activity.findViewById(R.Id.mainImage);
        final PhotoPreviewWidget widget = FileBrowserFragment.forActivity(activity).getWidget();

        // A swipe to the left at fit scale flips to the next photo.
        final int y = viewer.getHeight() / 2;
        final long down = SystemClock.uptimeMillis();
        // Every event shares the same down time, so the viewer treats the sequence as one gesture.
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, viewer.getWidth() - 20, y, 0));
        for (int x = viewer.getWidth() - 40; x > 20; x -= 20) {
            viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 20, y, 0));
        assertShown(widget, grid, 1);

        // A tap on the right edge's marker flips to the next one again.
        final long tap = SystemClock.uptimeMillis() + 1000;
        // Down and up at the same point 5 px from the right edge, 50 ms apart, make a tap on the
        // edge rather than a drag.
        viewer.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, viewer.getWidth() - 5, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, viewer.getWidth() - 5, y, 0));
        assertShown(widget, grid, 2);
    }

    /**
     * The source is compared by identity, so the loader must hold the adapter's own MetaFile
     * object, not an equal copy.
     */
    private static void assertShown(PhotoPreviewWidget widget, AbsListView grid, int position) throws Exception {
        assertTrue(Host.await(() -> {
            final BitmapHolder shown = widget.getCenterLoader();
            return widget.getPosition() == position && shown != null
                    && shown.getSource() == grid.getAdapter().getItem(position) && shown.getBitmap() != null;
        }, 5000));
        // Checked once the wait succeeds, so the grid's selection must already follow the viewer.
        assertTrue(grid.isItemChecked(position));
    }

    @Test
    public void theVideosScreenListsVideosWithNameDateAndDuration() throws Exception {
        final long taken = 1717243200000L;
        Mp4Files.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "holiday.mp4"), taken, 640, 360, 95000);
        final MainActivity activity = startWithPhotos(Robolectric.buildActivity(MainActivity.class));
        // Switches to the videos screen, which holds the one video.
        Host.show(activity, 1, 1);
        final AbsListView list = activity.findViewById(R.Id.mainListView);
        assertTrue(Host.await(() -> list.getChildCount() == 1, 10000));
        final StringBuilder texts = new StringBuilder();
        final ViewGroup row = (ViewGroup) list.getChildAt(0);
        // Each text is followed by '|', so the searches below match whole values; "holiday|" also
        // shows that the extension is dropped.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) {
                texts.append(((TextView) row.getChildAt(i)).getText()).append('|');
            }
        }
        assertTrue(texts.toString(), texts.indexOf("holiday|") >= 0);
        // Formatted with the default locale's date instance, as the row is expected to format it.
        assertTrue(texts.toString(), texts.indexOf(DateFormat.getDateInstance().format(new Date(taken)) + "|") >= 0);
        assertTrue(texts.toString(), texts.indexOf("1:35|") >= 0);
    }

    @Test
    public void theListAndSelectionSurviveRecreation() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity activity = startWithPhotos(controller);
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        // Checks position 1 before the activity is rebuilt.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        controller.recreate();
        final AbsListView recreated = controller.get().findViewById(R.Id.mainGridView);
        // A new grid instance shows the view was rebuilt, so the count and the check below come
        // from restored state, not from the old view.
        assertNotSame(grid, recreated);
        assertEquals(3, recreated.getAdapter().getCount());
        assertTrue(recreated.isItemChecked(1));
    }

    /** A touch on the view with a pointer at each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs: six values give three pointers, and a trailing odd value is dropped
        // by the integer division.
        final MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to n-1, matching their index in the event.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        final long t = SystemClock.uptimeMillis();
        // One event for all pointers, with no button or meta state and a precision of 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void twoFingersLeftOfThreeDoNotBreakTheZoom() throws Exception {
        final PhotoViewer viewer = pickFirstPhoto().findViewById(R.Id.mainImage);
        // The full gesture listener is installed so the zoom handling under test receives these
        // events.
        viewer.setOnGestureListener(viewer.new FullOnGestureListener());
        // Pointer actions carry the pointer's index in their upper bits; 2 << shift marks the
        // third finger.
        final int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(viewer, MotionEvent.ACTION_DOWN, 20, 20);
        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 1 << shift, 20, 20, 100, 20);
        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 2 << shift, 20, 20, 100, 20, 60, 80);
        // The third finger lifts, leaving fingers 0 and 1; the moves below list only those two.
        touch(viewer, MotionEvent.ACTION_POINTER_UP | 2 << shift, 20, 20, 100, 20, 60, 80);
        // The two fingers spread from 80 px apart to 110 and then 140, yet the scale must stay
        // exactly 1.
        touch(viewer, MotionEvent.ACTION_MOVE, 30, 30, 140, 30);
        touch(viewer, MotionEvent.ACTION_MOVE, 40, 40, 180, 40);
        assertEquals(1f, viewer.getScale(), 0);
    }

    @Test
    public void theGridTakesAnotherAdapterAndChoiceModeAndSavesItsState() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity activity = startWithPhotos(controller);
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        final PhotoGridFragment photos = (PhotoGridFragment) activity.getFragmentManager().findFragmentByTag("photos");
        // The choice listener leaves the photo list it observes, though the grid now shows another.
        ListViewCompat.setAdapter(grid, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"x"}));
        // With another adapter and no choice mode, the test has no assertions; it passes as long
        // as saving below does not throw.
        ChoiceModeHelper.setChoiceMode(AbsListView.CHOICE_MODE_NONE, grid, photos);
        // Saving reads the checked positions of a grid without a choice mode.
        controller.saveInstanceState(new Bundle());
    }

    @Test
    public void aThumbnailViewShowsTheFileItIsGivenAndNoOther() throws Exception {
        final MainActivity activity = startWithPhotos(Robolectric.buildActivity(MainActivity.class));
        final PhotoPreviewWidget widget = FileBrowserFragment.forActivity(activity).getWidget();
        final MetaFile first = widget.getAdapter().getItem(0);
        final TwoLineThumbnailView row = new TwoLineThumbnailView(activity, widget);
        row.setMediaFile(first);
        // The first view must end up with its own file as source and a loaded bitmap.
        assertTrue(Host.await(() -> row.getThumbnailSource() == first && row.releaseBitmap() != null, 5000));

        // The first file's thumbnail, loaded but not yet shown when the view turns to the second.
        final CountDownLatch loaded = new CountDownLatch(1);
        // Only the first file's loads are passed on, and the latch opens once one has been, so the
        // test knows that load finished before the source changes.
        final TwoLineThumbnailView turned = new TwoLineThumbnailView(activity, widget) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, MetaFile file, ThumbRequest request) {
                if (file == first) {
                    super.onBitmapLoaded(bitmap, file, request);
                    loaded.countDown();
                }
            }
        };
        turned.setThumbnailSource(first);
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        // The source turns to the second file after the first file's bitmap has arrived.
        turned.setThumbnailSource(widget.getAdapter().getItem(1));
        // Runs any queued main-thread work, where a late delivery for the first file would land,
        // before the bitmap is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(turned.releaseBitmap());
    }

    @Test
    public void aZoomedUpsideDownPhotoFillsTheViewer() throws Exception {
        // p2, shown first, taken upside down.
        MediaFiles.cameraJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "p2.jpg"),
                300, 200, 2, 3, "2024:05:03 10:00:00");
        final MainActivity activity = pickFirstPhoto();
        final PhotoViewer viewer = activity.findViewById(R.Id.mainImage);
        final PhotoPreviewWidget widget = FileBrowserFragment.forActivity(activity).getWidget();
        // Twice the fit scale, so the viewer switches from the whole bitmap to tiles.
        viewer.setScale(2f);
        final Bitmap drawn = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        // Every attempt clears and redraws the viewer, so the pixels read after the wait come from
        // the draw done once the tile provider was active and ready.
        assertTrue(Host.await(() -> {
            drawn.eraseColor(Color.TRANSPARENT);
            viewer.draw(new Canvas(drawn));
            return viewer.getScale() == 2f && widget.getActiveLoader() instanceof RegionTileLayer.TileProvider
                    && ((RegionTileLayer.TileProvider) widget.getActiveLoader()).isReady();
        }, 5000));
        // Twice as wide as the viewer, centred on it: its tiles cover the whole middle row.
        for (int x = 0; x < drawn.getWidth(); x++) {
            // Each pixel of the middle row must be fully opaque; a missing tile would leave the
            // transparent colour from the clearing.
            assertEquals("x " + x, 255, Color.alpha(drawn.getPixel(x, drawn.getHeight() / 2)));
        }
    }
}
