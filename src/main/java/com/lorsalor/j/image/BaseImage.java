/*
 * Base for still images whose pixels come through the BitmapDecoder in source, with a separate
 * thumbnail decoder and an orientation code. loadMetaData runs the subclass's parseMetaData and
 * decodes bounds only when source still has no size. Afterwards thumbnail is non-null and
 * dateTaken holds a value. Rotation is stored as orientation codes 1, 3, 6 and 8; getRotation
 * turns them into degrees, rotate and setRotation turn degrees back, and decodeThumbnail applies
 * the rotation with a fit scale. readRawBytes returns either the byte range of a RangeDecoder
 * source or the whole file, retrying after memory errors.
 */
package com.lorsalor.j.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.image.ExifReader;
import com.lorsalor.image.Ifd;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.Rational;
import com.lorsalor.image.TiffTags;
import com.lorsalor.j.decode.BitmapDecoder;
import com.lorsalor.j.decode.NullDecoder;
import com.lorsalor.j.decode.RangeDecoder;
import com.lorsalor.util.DebugLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;

public abstract class BaseImage extends MediaFile {

    /**
     * Encoded tag passed unchanged to DebugLog when loadMetaData catches a failure.
     */
    public static final byte[] encodedTag = {5, -61, 54, -34, 32, -40, 48, -20, 60, -58, 48, -124, 37, -53, 39, -39, 48, -25, 48, -34, 52, -126, 124};
    /**
     * Encoded message logged by readRawBytes when the third attempt after an OutOfMemoryError
     * fails.
     */
    private static final byte[] encodedMessage = {20, -58, 57, -59, 54, -53, 33, -49, 117, -20, 52, -61, 57, -49, 49};
    private static final long epochMillis;
    /**
     * Stays -1 until setPlaceholderDrawable is called; it is static, so one value is the metadata
     * key for every BaseImage.
     */
    private static int placeholderDrawable = -1;

    static {
        // A UTC calendar keeps the instant independent of the device time zone, and clear() zeroes
        // the time fields so the result is midnight of the set day.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(1990, Calendar.JANUARY, 1);
        epochMillis = calendar.getTimeInMillis();
    }

    /**
     * A single static reader shared by all instances; RawImage.initBounds uses it to parse IFDs.
     */
    protected static ExifReader parser = new ExifReader();

    /**
     * Starts as NullDecoder.NONE so calls on source need no null check; loadMetaData resets it to
     * NONE after an unexpected Throwable.
     */
    protected BitmapDecoder source = NullDecoder.NONE;
    /**
     * Orientation code read by getRotation: 3, 6 and 8 map to 180, 90 and 270 degrees, and any
     * other value, including the default 0, maps to 0.
     */
    protected byte orientation;

    public BaseImage(final FileEntry file) {
        super(file);
        // The file's last-modified time is the starting value; readTimestamp may overwrite it, and
        // loadMetaData restores it when the result is Long.MIN_VALUE.
        dateTaken = file.getLastModified();
    }

    @Override
    public MetaParser parseMeta(Context context, boolean wantRows) {
        return loadMetaData(context, wantRows);
    }

    @Override
    public float getDefaultAspect() {
        return 1.3333334f;
    }

    @Override
    public int compareTo(final Object another) {
        // The cast means an argument that is not a MetaFile throws ClassCastException.
        return compareName((MetaFile)another);
    }

    @Override
    public int compareName(MetaFile other) {
        if(other instanceof BaseImage) {
            return compareName((BaseImage)other);
        }
        return super.compareName(other);
    }

    @Override
    public String getFormat() {
        return "image/jpeg";
    }

    @Override
    public int getDurationMs() {
        return 0;
    }

    @Override
    public MediaType getType() {
        return MediaType.PHOTO;
    }

    /**
     * Synchronized because it replaces source, thumbnail and dateTaken on this instance. Returns
     * null when parseMetaData throws.
     */
    public synchronized PhotoMetaData loadMetaData(final Context context, boolean wantMeta) {
        PhotoMetaData meta = null;
        try {
            meta = parseMetaData(wantMeta);
            // The bounds-only decode runs only when parsing did not already set a size on source.
            if(source.getSize() == null) {
                initBounds(context);
            }
        } catch (final IOException e) {
            // An IOException is logged as a warning and source is kept. Any other Throwable,
            // errors included, drops source to NONE so later decodes go to the NullDecoder.
            DebugLog.logEncodedWithThrowable(Level.WARNING, encodedTag, file.getName(), e);
        } catch(final Throwable t){
            source = NullDecoder.NONE;
            DebugLog.logEncodedWithThrowable(Level.SEVERE, encodedTag, file.getName(), t);
        } finally {
            // Runs after failures too, so this method never leaves thumbnail null.
            if(thumbnail == null) {
                thumbnail = NullDecoder.NONE;
            }
        }
        if(dateTaken == Long.MIN_VALUE) {
            dateTaken = file.getLastModified();
        }
        return meta;
    }
    protected abstract PhotoMetaData parseMetaData(boolean wantMeta) throws IOException;

    protected void initBounds(final Context context) throws IOException {
        //Decode only the bounds of the image
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, BitmapFactory fills in only the image dimensions and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        source.decode(new ThumbRequest(context, options, null), file);
    }

    protected void readSize(final Ifd ifd, final Short widthId, final Short heightId) {
        // -1 marks a missing tag, and the size is set only when both tags are present; for example
        // 4000 and 3000 give a size of 4000 by 3000, while a missing height leaves source
        // unchanged.
        final int width = ifd.getInt(widthId, -1);
        final int height = ifd.getInt(heightId, -1);
        if(width != -1 && height != -1) {
            source.setSize(new Rational(width, height));
        }
    }
    public void setSize(final Rational rational) {
        this.source.setSize(rational);
    }
    protected void readTimestamp(final Ifd ifd) {
        this.dateTaken = ifd.getDate(TiffTags.DATE_TIME_ORIGINAL);
    }

    protected void readThumbnailRange(final Ifd ifd) {
        readThumbnailRange(ifd, TiffTags.JPEG_INTERCHANGE, TiffTags.JPEG_INTERCHANGE_LENGTH);
    }
    protected void readThumbnailRange(final Ifd ifd, final Short thumbOffsetId,
                                  final Short jpegLengthId) {
        final int jpegOffset = ifd.offset;
        // Offsets in the tag are relative to ifd.offset. A missing tag defaults to -1 -
        // jpegOffset, so the sum is -1 and fails the check below. Example: offset 12 with tag 500
        // gives 512, and without the tag 12 + (-13) = -1.
        final int thumbOffset = jpegOffset + ifd.getInt(thumbOffsetId, -1 - jpegOffset);
        final int length = ifd.getInt(jpegLengthId, -1);
        // Both values must be positive, or the existing thumbnail decoder is kept.
        if(thumbOffset > 0 && length > 0) {
            this.thumbnail = new RangeDecoder(thumbOffset, length);
        }
    }

    public void setOrientation(final int orientation) {
        this.orientation = (byte) orientation;
    }
    @Override
    public Rational getDimensions() {
        return source == null?null:source.getSize();
    }

    @Override
    public Bitmap getThumbnailOrFallback(final ThumbRequest request) throws IOException {
        // Without a thumbnail, metadata is loaded first, and the request carries the
        // rotation hint (360 when unknown).
        if(!hasThumbnail()) {
            // Metadata is loaded before getRotation is read, so any orientation and thumbnail
            // found while parsing count toward the rotation hint.
            loadMetaData(request.context, false);
            request.setRotationIfUnknown(getRotation());
        }
        return source.decode(request, file);
    }

    public Bitmap decodeBytes(ThumbRequest request, byte[] pictureBytes) {
        return source.decodeBytes(request, pictureBytes);
    }

    @Override
    public float getRotation() {
        float r = 0.0f;
        if(hasThumbnail()) {
            switch (orientation) {
                case 3:
                    r = 180;
                    break;
                case 6:
                    r = 90;
                    break;
                case 8:
                    r = 270;
                    break;
            }
        } else {
            //The 360 rotation signifies an unknown orientation
            r = 360;
        }
        return r;
    }

    public void rotateLeft() {
        rotate(-90f);
    }
    public void rotateRight() {
        rotate(90f);
    }
    public void rotate(final float degrees) {
        // Wraps into 0..359. Orientation 8 (270) turned right gives (270+90)%360 = 0, which is
        // stored as orientation 1. From 0, turning left gives -90, which becomes 270 and
        // orientation 8. With no thumbnail, getRotation gives 360, so turning right gives 90.
        int rotation = ((int)getRotation() + (int)degrees)%360;
        if(rotation < 0){
            rotation = rotation+360;
        }
        setRotation(rotation);
    }

    protected void setRotation(int rotation) {
        // Inverse of getRotation; any angle other than 90, 180 or 270 resets the code to 1.
        if(rotation == 90) {
            orientation = 6;
        } else if(rotation == 180) {
            orientation = 3;
        } else if(rotation == 270) {
            orientation = 8;
        } else {
            orientation = 1;
        }
    }
    @Override
    public Bitmap decodeThumbnail(final ThumbRequest request) throws IOException {
        Bitmap update = super.decodeThumbnail(request);
        // Here the rotation is in degrees, and 0 means nothing to rotate.
        if(update != null && request.getRotation() != 0) {
            final Rational dimensioning = BitmapLayout.bitmapSize(update, request.getRotation());
            float scale = BitmapLayout.fitScale(request.width, request.height, dimensioning);
            final Matrix m = new Matrix();
            m.setRotate(request.getRotation());
            // The scale is applied after the rotation, so it acts on the rotated layout, and equal
            // x and y factors keep the aspect ratio.
            m.postScale(scale, scale);
            Bitmap rotated = Bitmap.createBitmap(update, 0, 0, update.getWidth(), update.getHeight(), m, true);
            // createBitmap can return its input; the source is recycled only when a new bitmap
            // came back, so the returned bitmap is never recycled here.
            if(rotated != update) {
                update.recycle();
                update = rotated;
            }
        }
        return update;
    }

    public byte[] readRawBytes() throws IOException {
        if(this.source instanceof RangeDecoder) {
            final RangeDecoder decoder = (RangeDecoder)this.source;
            int repeat = 0;
            // Up to three tries, with a System.gc() after each OutOfMemoryError; the third failure
            // logs and is rethrown as an IOException. Other exceptions from readBytes pass
            // straight through.
            while (true) {
                try {
                    return decoder.readBytes(file);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    if (++repeat == 3) {
                        DebugLog.logEncodedMessages(Level.WARNING, encodedMessage, file.getName());
                        throw new IOException(e);
                    }
                }
            }
        } else {
            final int length = (int)file.getLength();
            int repeat = 0;
            byte[] bytes;
            while(true) {
                try {
                    bytes = new byte[length];
                    break;
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        // repeat is incremented inside the call, so the waits are 100, 200 and 300
                        // ms, and the IOException follows the third wait. An interrupt only cuts a
                        // wait short.
                        Thread.sleep(++repeat * 100l);
                    } catch (InterruptedException ignored) {
                    }
                    if(repeat == 3) {
                        DebugLog.logEncodedMessages(Level.WARNING, encodedMessage, Integer.toString(length), file.getName());
                        throw new IOException(e);
                    }
                }
            }
            final ByteBuffer buffer = ByteBuffer.wrap(bytes);
            FileChannel channel = null;
            try {
                channel = file.openReadChannel();
                channel.read(buffer);
            } finally{
                // The channel is closed even when opening succeeded and read threw.
                if(channel != null){
                    channel.close();
                }
            }
            return bytes;
        }
    }

    @Override
    public Object getMetaKey() {
        return placeholderDrawable;
    }

    public static void setPlaceholderDrawable(int drawableId){
        placeholderDrawable = drawableId;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class must match, so instances of two different BaseImage subclasses are never
        // equal, whatever super.equals decides.
        return (o != null && o.getClass() == getClass() &&
                super.equals(o));
    }
}
