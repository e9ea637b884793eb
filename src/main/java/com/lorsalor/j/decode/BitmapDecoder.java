package com.lorsalor.j.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.Rational;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.j.image.Thumbnailer;
import com.lorsalor.util.AndroidLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

public abstract class BitmapDecoder extends Thumbnailer {
    @Override
    public Bitmap decode(ThumbRequest request, FileEntry entry) throws IOException {
        final Object in = decodeObject(request, entry);
        try {
            return decodeInternal(request, in);
        } finally {
            // A channel serves both passes, so it is closed only after them.
            if (in instanceof FileChannel) {
                ((FileChannel) in).close();
            }
        }
    }
    public Bitmap decodeBytes(ThumbRequest request, byte[] data) {
        try {
            return decodeInternal(request, data);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The first call, while no size is set, runs a bounds-only pass to learn the full image
     * size. If the caller itself asked only for bounds, that pass is the whole result and null is
     * returned.
     */
    private Bitmap decodeInternal(ThumbRequest request, Object in) throws IOException {
        if (size == null) {
            // First pass only reads the bounds
            boolean inJustDecodeBounds = request.options.inJustDecodeBounds;
            // Set before decoding, so a failed bounds read still leaves a non-null value and the
            // pass is not repeated.
            size = Rational.UNDEFINED;
            // Reset so that a size left over from an earlier decode is not taken as this image's
            // size.
            request.options.outWidth = request.options.outHeight = -1;
            request.options.inJustDecodeBounds = true;
            decodeByType(request, in);
            if (request.options.outWidth > 0){
                size = new Rational(request.options.outWidth, request.options.outHeight);
            }
            if (inJustDecodeBounds){
                return null;
            }
            request.options.inJustDecodeBounds = false;
        }
        prepareRequest(request);
        Bitmap bitmap = decodeByType(request, in);
        if (bitmap != null){
            int sampleSize = request.options.inSampleSize;
            // Scale back up by the sample size to compare against the full bounds. For example, a
            // 500x375 bitmap at sample size 4 gives 2000x1500.
            Rational actual = new Rational(bitmap.getWidth() * sampleSize, bitmap.getHeight() * sampleSize);
            // Only a difference over 16 in either component replaces the stored size, so small
            // rounding from sampling does not cause a resize.
            if (!size.equals(actual) && (Math.abs(actual.numerator - size.numerator ) > 16 || Math.abs(actual.denominator - size.denominator ) > 16)){
                Log.d(AndroidLogger.loggerName, "Resizing based on actual: " + size + "-> " + actual + ": " + sampleSize);
                size = actual;
            }
        }
        return bitmap;
    }

    /**
     * Only byte arrays, path strings and file channels decode. Any other object, including null,
     * yields null.
     */
    private Bitmap decodeByType(ThumbRequest request, Object in) throws IOException {
        if (in instanceof byte[]){
            return decodeByteArray(request, (byte[])in);
        }
        if (in instanceof String){
            return decodeFile(request, (String) in);
        }
        if (in instanceof FileChannel){
            return decodeChannel(request, (FileChannel) in);
        }
        return null;
    }

    /**
     * A file up to 1 MiB is read whole for a full decode. Up to 16 MiB it is streamed, with a 4
     * KiB buffer for bounds-only passes. A larger file returns null. Each pass reads from the
     * start, and the channel is left open.
     */
    protected Bitmap decodeChannel(ThumbRequest request, FileChannel channel) throws IOException {
        Bitmap bitmap = null;
        if (!request.options.inJustDecodeBounds && channel.size()  <= 1024 * 1024){
            byte[] bytes = new byte[(int)channel.size()];
            channel.read(ByteBuffer.wrap(bytes), 0);
            bitmap = decodeByteArray(request, bytes);
        } else if (channel.size() <= 16 * 1024 * 1024){
            int bufferSize = request.options.inJustDecodeBounds ? 4096 : 1024 * 1024;
            BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(channel.position(0)), bufferSize);
            bitmap = BitmapFactory.decodeStream(bis, null, request.options);
        }
        return bitmap;
    }
    protected Bitmap decodeByteArray(ThumbRequest request, byte[] bytes){
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, request.options);
    }
    protected Bitmap decodeFile(ThumbRequest request, String path){
        return BitmapFactory.decodeFile(path , request.options);
    }
    protected abstract Object decodeObject(ThumbRequest request, FileEntry entry) throws IOException ;
}
