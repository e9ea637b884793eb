/*
 * Base for media entries that produce previews through a Thumbnailer kept in the thumbnail field.
 * decodeThumbnail calls the subclass's parseMeta on first use and then delegates to that
 * thumbnailer, and getThumbnailOrFallback retries with getFallbackDecoder when the result is null.
 * Dimensions, aspect ratio and cache checks all read the same field. Dates compare through
 * dateTaken, which stays Long.MIN_VALUE until a subclass sets it. Static helpers find a file's
 * MediaStore row id by its _data path.
 */
package com.lorsalor.j.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.Rational;
import com.lorsalor.j.decode.NullDecoder;
import com.lorsalor.thumbnail.BitmapLayout;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

/**
 * An entry in a directory
 *
 */
public abstract class MediaFile extends MetaFile implements MediaDetails {

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private static final String[] ID_PROJECTION = new String[] { BaseColumns._ID };
    public static final Rational EMPTY_SIZE = new Rational(0, 0);
    private static final DateFormat dateFormat = DateFormat.getDateInstance();
    protected static final File MEDIA_STORE_DIR = new File("MediaStore");
    /**
     * Long.MIN_VALUE means unknown and sorts before every real date in compareDate.
     */
    protected long dateTaken = Long.MIN_VALUE;
    protected Thumbnailer thumbnail;

    /**
     * MICRO_KIND when the smaller side is 96 or less, otherwise MINI_KIND. For example, 96x200
     * gives MICRO_KIND.
     */
    public static int thumbnailKind(int height, int width) {
        return Math.min(height, width) <= 96 ? MediaStore.Video.Thumbnails.MICRO_KIND
                : MediaStore.Video.Thumbnails.MINI_KIND;
    }

    /**
     * @return The MediaStore id of the row with this file's path, or Long.MIN_VALUE
     */
    protected static long queryMediaStoreId(final LocalFile file, final Context context,
            final Uri uri) {
        final String path = file.getCanonicalPath();
        return queryMediaStoreId(path, context.getContentResolver(), uri);
    }

    /**
     * Gives the _id of the first row whose _data equals path. Long.MIN_VALUE comes back when no
     * row matches or the resolver returns no cursor.
     */
    public static long queryMediaStoreId(final String path, final ContentResolver cr,
            final Uri uri) {
        long result = Long.MIN_VALUE;
        final Cursor cursor = cr.query(uri, ID_PROJECTION, "_data=?",
                new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    public MediaFile(FileEntry file) {
        super(file);

    }

    @Override
    public Rational getDimensions() {
        // Null until parseMeta or a subclass has created a thumbnailer.
        return thumbnail == null ? null : thumbnail.getSize();
    }

    protected abstract float getDefaultAspect();

    public float getRotation() {
        return 0f;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MediaFile && super.equals(obj);
    }

    public Thumbnailer getFallbackDecoder() {
        return null;
    }

    /**
     * Uses the thumbnailer's known size adjusted for getRotation(). When the thumbnailer or its
     * size is missing, it uses the subclass default instead, e.g. 1.0 for audio.
     */
    public float getAspectRatio() {
        float aspectGroup;
        if (thumbnail == null || thumbnail.size == null) {
            aspectGroup = getDefaultAspect();
        } else {
            aspectGroup = BitmapLayout.rotatedSize(thumbnail.size,
                    getRotation()).floatValue();
        }
        return aspectGroup;
    }

    public int getDurationSeconds() {
        // Rounds to the nearest second: 1499 ms gives (1499+500)/1000 = 1 and 1500 ms gives 2.
        // Zero or negative durations give 0.
        return getDurationMs() > 0 ? ((getDurationMs() + 500) / 1000) : 0;
    }

    /**
     * Ascending by dateTaken. Explicit comparisons are used because subtracting a Long.MIN_VALUE
     * date could overflow.
     */
    public int compareDate(final MediaFile item) {
        final int result;
        if (dateTaken < item.dateTaken) {
            result = -1;
        } else {
            if (dateTaken == item.dateTaken) {
                result = 0;
            } else {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public long getTimestamp() {
        return dateTaken;
    }

    public String getDescription() {
        return getFormat();
    }

    public Bitmap decodeThumbnail(ThumbRequest request) throws IOException {
        // Parses only on first use. The rotation is applied to the request only on that call.
        if (null == thumbnail) {
            parseMeta(request.context, false);
            request.setRotationIfUnknown(getRotation());
        }
        // Relies on parseMeta having left thumbnail non-null.
        return thumbnail.decode(request, file);
    }

    public Bitmap getThumbnailOrFallback(ThumbRequest request) throws IOException {
        Bitmap result = decodeThumbnail(request);
        if (result == null) {
            Thumbnailer fallback = getFallbackDecoder();
            if (fallback != null) {
                result = fallback.decode(request, file);
            }
        }
        return result;
    }

    public boolean hasThumbnail() {
        return thumbnail != null;
    }

    public String getHexId() {
        return Long.toHexString(file.getFingerprint());
    }

    public boolean isCached() {
        // The key comes from getHexId, which AudioFile replaces with an artist/album key.
        return hasThumbnail() && Thumbnailer.isCached(getHexId());
    }

    public boolean isNotStockThumb() {
        // False before parsing and whenever the thumbnailer is a NullDecoder.
        return hasThumbnail() && !(thumbnail instanceof NullDecoder);
    }

    public abstract MetaParser parseMeta(final Context context,
            boolean wantRows);

    @Override
    public String toString() {
        return file.toString();
    }

    @Override
    public Object getMetaKey() {
        final Object result;
        final Thumbnailer fallback = getFallbackDecoder();
        // A shared fallback decoder serves as the key itself; otherwise MetaFile's null is used.
        result = (fallback != null) ? fallback : super.getMetaKey();
        return result;
    }
}
