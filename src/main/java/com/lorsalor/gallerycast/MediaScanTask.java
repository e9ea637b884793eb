/*
 * Scans the device media store for photos, videos or both, as the requested media types say, and
 * turns each qualifying row into a media file item. Items reach the listener in batches about once
 * a second while the cursor is read, plus one batch for the remainder; after all scans the task is
 * marked finished and the listener gets a null list as the end signal. When both types are
 * requested photos are scanned before videos, and a cleared running flag stops a scan between
 * rows.
 */
package com.lorsalor.gallerycast;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lorsalor.filesystem.CancelableTask;
import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.j.image.GifFile;
import com.lorsalor.j.image.JpegFile;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.VideoFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanTask extends CancelableTask {
    public interface ScanListener {
        void onItemsFound(final MediaScanTask task, List<MediaFile> items);
    }

    /**
     * Bundles a content URI, its column projection and the row conversion; toItem reads columns by
     * index, so those indices must match the projection order.
     */
    private interface MediaQuery {
        String[] getProjection();
        MediaFile toItem(LocalFile entry, long taken, Cursor cursor);
        Uri getUri();
    }
    /**
     * Read by index: 0 path, 1 id, 2 date taken, 3 orientation.
     */
    private static final String [] PHOTO_PROJECTION = new String[] { MediaStore.Images.Media.DATA,
            BaseColumns._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION    };
    /**
     * Index 0 path, 1 id, 2 date taken, 3 duration, 4 resolution, matching the reads in the video
     * toItem.
     */
    private static final String [] VIDEO_PROJECTION = new String[] { MediaStore.Video.Media.DATA,
            BaseColumns._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION
        , MediaStore.Video.Media.RESOLUTION   };

    private static final MediaQuery PHOTO_QUERY = new MediaQuery() {
        @Override
        public MediaFile toItem(LocalFile entry, long taken, Cursor cursor) {
            String format = MediaUtils.getExtensionWithDot(entry.getName());
            // ".jpg" and ".jpeg" in any case become JpegFile with the orientation column. Any
            // other extension, or none, becomes GifFile.
            if (format != null && (format.equalsIgnoreCase(".jpg") || format.equalsIgnoreCase(".jpeg")))
                return new JpegFile(entry, taken, cursor.getInt(3));
            return new GifFile(entry);
        }

        @Override
        public String[] getProjection() {
            return PHOTO_PROJECTION;
        }

        @Override
        public Uri getUri() {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    };
    private static final MediaQuery VIDEO_QUERY = new MediaQuery() {
        @Override
        public MediaFile toItem(LocalFile entry, long taken, Cursor cursor) {
            return new VideoFile(entry, taken, cursor.getInt(3),
                    cursor.getString(4), cursor.getLong(1));
        }

        @Override
        public String[] getProjection() {
            return VIDEO_PROJECTION;
        }

        @Override
        public Uri getUri() {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    };

    private final Context context;
    private final List<MediaType> mediaTypes;

    private final ScanListener listener;

    public MediaScanTask(final Context context, final List<MediaType> mediaTypes, final ScanListener listener) {
        this.context = context;
        this.mediaTypes = mediaTypes;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (mediaTypes.contains(MediaType.PHOTO))
            scan(PHOTO_QUERY);
        if (mediaTypes.contains(MediaType.VIDEO))
            scan(VIDEO_QUERY);
        setFinished(true);
        listener.onItemsFound(this, null);
    }

    /**
     * Returns false when the resolver yields no cursor and true otherwise, even when cancelled
     * partway; run ignores the result.
     */
    private boolean scan(final MediaQuery source) {
        ArrayList<MediaFile> coll = new ArrayList<>();
        // The first batch cannot be sent before a second has passed from the start of the scan.
        long nextUpdate = System.currentTimeMillis() + 1000;
        Cursor cursor = context.getContentResolver().query(source.getUri(),
                source.getProjection(), null, null, null);
        if (cursor == null)
            return false;
        try {
            while (running && cursor.moveToNext()) {
                String path = cursor.getString(0);
                long taken = cursor.getLong(2);
                File file = new File(path);
                // Skips files of 32 KiB (32768 bytes) or less, which includes missing files since
                // their length reads as 0, and paths with no dot after the first character; the
                // dot may lie in a folder name.
                if (file.length() > 32 * 1024 && path.lastIndexOf('.') > 0)
                    coll.add(source.toItem(EntryFactory.wrap(file), taken, cursor));
                if (System.currentTimeMillis() > nextUpdate) {
                    // Each batch holds only the items found since the last one.
                    listener.onItemsFound(this, coll);
                    coll = new ArrayList<>();
                    nextUpdate = System.currentTimeMillis() + 1000;
                }
            }
        } finally {
            // The cursor is closed even if item creation or a listener callback throws.
            cursor.close();
        }
        // The final batch is sent only when something was found since the last one.
        if (!coll.isEmpty())
            listener.onItemsFound(this, coll);
        return true;
    }
}
