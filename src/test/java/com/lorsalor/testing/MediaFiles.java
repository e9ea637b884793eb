/*
 * Builds test media: noise JPEGs, optionally with an Exif block from TiffFiles, and in-memory
 * one-colour images, BMPs and GIFs. Pictures go through Android's Bitmap at quality 90, while BMP
 * and GIF bytes are laid out by hand in ByteBuffers. The file writers create missing parent
 * folders and return the file.
 */
package com.lorsalor.testing;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Makes small media files for tests: the app's scan skips files of 50 KB or less, so pictures are
 * filled with noise to stay above that.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /**
     * Writes a JPEG of the given size whose pixels are noise seeded by seed.
     */
    public static File jpeg(File file, int width, int height, int seed) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(compress(noise(width, height, seed), Bitmap.CompressFormat.JPEG));
        }
        return file;
    }

    /**
     * Writes a camera-like JPEG: an Exif block with the orientation, the date taken
     * ("yyyy:MM:dd HH:mm:ss"), the pixel size and a small JPEG thumbnail in IFD1.
     */
    public static File cameraJpeg(File file, int width, int height, int seed, int orientation, String taken)
            throws IOException {
        final Bitmap noise = noise(width, height, seed);
        final byte[] thumbnail = compress(Bitmap.createScaledBitmap(noise, 80, 60, true), Bitmap.CompressFormat.JPEG);
        // IFD0: orientation and the Exif directory (date taken, pixel width and height); IFD1: the thumbnail.
        final TiffFiles.Dir ifd0 = new TiffFiles.Dir().shorts(0x112, orientation)
                .dirs(0x8769, new TiffFiles.Dir().ascii(0x9003, taken).longs(0xa002, width).longs(0xa003, height))
                .next(new TiffFiles.Dir().blob(0x201, 0x202, thumbnail));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The TIFF block is big-endian with mark 42 and goes into an APP1 segment right after
            // the JPEG's start marker.
            out.write(TiffFiles.exifJpeg(compress(noise, Bitmap.CompressFormat.JPEG),
                    TiffFiles.tiff(ByteOrder.BIG_ENDIAN, 42, ifd0)));
        }
        return file;
    }

    private static Bitmap noise(int width, int height, int seed) {
        final Random random = new Random(seed);
        final int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing in 0xff000000 sets the alpha byte, so every pixel is opaque; random colours
            // keep the JPEG large.
            pixels[i] = random.nextInt() | 0xff000000;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Encodes a picture of the given size in one colour.
     */
    public static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return compress(bitmap, format);
    }

    /**
     * A 24-bit BMP in one colour.
     */
    public static byte[] bmp(int width, int height, int color) {
        // Rows are padded to a multiple of four bytes: width 5 takes 15 bytes, rounded up to 16.
        final int row = (width * 3 + 3) & ~3;
        final ByteBuffer out = ByteBuffer.allocate(54 + row * height).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'B').put((byte) 'M').putInt(out.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The int's low byte goes first, then the next two, so an ARGB colour lands as
                // blue, green, red, and alpha is dropped.
                out.put((byte) color).put((byte) (color >> 8)).put((byte) (color >> 16));
            }
            // Jumping to the next row's start skips the padding, which stays zero from allocate.
            out.position(54 + row * (y + 1));
        }
        return out.array();
    }

    /**
     * A GIF of the given frames, each filled with one colour of its two-colour table (black, then
     * white, and so on); more than one frame makes it a looping animation.
     */
    public static byte[] gif(int width, int height, int frames) {
        final int pixels = width * height;
        // Sized with room to spare for the header, the loop block and each frame's blocks, then
        // trimmed to what was written.
        final ByteBuffer out = ByteBuffer.allocate(64 + frames * (40 + pixels)).order(ByteOrder.LITTLE_ENDIAN);
        out.put("GIF89a".getBytes()).putShort((short) width).putShort((short) height)
                .put((byte) 0x80).putShort((short) 0).put(new byte[]{0, 0, 0, -1, -1, -1});
        if (frames > 1) {
            // The NETSCAPE2.0 application block makes viewers loop the frames; a single frame is
            // written without it.
            out.put(new byte[]{0x21, -1, 11}).put("NETSCAPE2.0".getBytes()).put(new byte[]{3, 1, 0, 0, 0});
        }
        for (int frame = 0; frame < frames; frame++) {
            // Each frame gets a graphic control block, then an image descriptor at origin 0,0
            // covering the whole canvas, with no local colour table and a minimum code size of 2.
            out.put(new byte[]{0x21, -7, 4, 0, 10, 0, 0, 0, 0x2C}).putInt(0)
                    .putShort((short) width).putShort((short) height).put(new byte[]{0, 2});
            // Three-bit codes: a clear code (4) before each pixel keeps the code size, then the end (5)
            final byte[] data = new byte[(pixels * 6 + 3 + 7) / 8];
            for (int i = 0; i <= 2 * pixels; i++) {
                // Even steps write the clear code and odd steps the colour index frame & 1, so
                // even frames use table entry 0 and odd frames entry 1.
                final int code = i == 2 * pixels ? 5 : (i & 1) == 0 ? 4 : frame & 1;
                for (int bit = 0; bit < 3; bit++) {
                    // Bits are packed least significant first, as GIF's LZW stream expects, and a
                    // code may cross a byte boundary.
                    data[(i * 3 + bit) / 8] |= ((code >> bit) & 1) << ((i * 3 + bit) % 8);
                }
            }
            // The data goes out in sub-blocks of at most 255 bytes, each led by its length; the
            // zero written after them ends the frame's data.
            for (int i = 0; i < data.length; i += 255) {
                final int length = Math.min(255, data.length - i);
                out.put((byte) length).put(data, i, length);
            }
            out.put((byte) 0);
        }
        out.put((byte) 0x3B);
        return java.util.Arrays.copyOf(out.array(), out.position());
    }
}
