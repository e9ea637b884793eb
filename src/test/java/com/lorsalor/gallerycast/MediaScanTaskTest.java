package com.lorsalor.gallerycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorsalor.image.MediaType;
import com.lorsalor.j.image.GifFile;
import com.lorsalor.j.image.JpegFile;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.testing.MediaFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The MediaStore scan ("mediaStore" search location): each file is reported once, and the type
 * follows the extension whatever its case.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScanTaskTest {
    /**
     * Shared between the test and the provider; static because Robolectric creates the provider
     * instance, not the test.
     */
    private static final List<File> rows = new ArrayList<>();

    /** The media store's images table, handing out rows slowly so the scan sends several batches. */
    public static class SlowMediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow whatever projection the scan asks for; addRow below would throw
            // unless it has exactly four.
            final MatrixCursor cursor = new MatrixCursor(projection) {
                @Override
                public boolean onMove(int oldPosition, int newPosition) {
                    try {
                        // 700 ms per move, so three rows take over two seconds to read; the
                        // several-batches check relies on this delay.
                        Thread.sleep(700);
                    } catch (InterruptedException ignored) {
                    }
                    return super.onMove(oldPosition, newPosition);
                }
            };
            for (int i = 0; i < rows.size(); i++) {
                // Per row: the path, an id of i + 1 and a base time plus i, so the third file gets
                // id 3 and the base time plus 2.
                cursor.addRow(new Object[]{rows.get(i).getPath(), i + 1, 1700000000000L + i, 0});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void reportsEachPhotoOnceWithItsType() throws Exception {
        final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        rows.add(MediaFiles.jpeg(new File(dcim, "a.jpg"), 300, 200, 1));
        rows.add(MediaFiles.jpeg(new File(dcim, "b.JPG"), 300, 200, 2));
        rows.add(MediaFiles.jpeg(new File(dcim, "c.png"), 300, 200, 3));
        // Registered under the media store's authority, so the scan's queries reach
        // SlowMediaStore.
        Robolectric.setupContentProvider(SlowMediaStore.class, MediaStore.AUTHORITY);
        final List<MediaFile> found = Collections.synchronizedList(new ArrayList<MediaFile>());
        // A one-element array lets the anonymous listener increment a count declared in the
        // method.
        final int[] batches = new int[1];
        final List<MediaType> photos = new ArrayList<>();
        photos.add(MediaType.PHOTO);
        new MediaScanTask(RuntimeEnvironment.getApplication(), photos, new MediaScanTask.ScanListener() {
            @Override
            public void onItemsFound(MediaScanTask task, List<MediaFile> items) {
                // Null batches are not counted, so only batches carrying items add to the total.
                if (items != null) {
                    batches[0]++;
                    found.addAll(items);
                }
            }
        }).run();
        // More than one non-null batch shows results arrive in parts rather than in one list at
        // the end.
        assertTrue("several batches", batches[0] > 1);
        // Exactly three, so a file reported in two batches fails here.
        assertEquals(3, found.size());
        assertTrue(found.get(0) instanceof JpegFile);
        assertTrue(found.get(1) instanceof JpegFile);
        assertTrue(found.get(2) instanceof GifFile);
    }
}
