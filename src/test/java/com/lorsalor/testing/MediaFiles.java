package com.lorsalor.testing;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
            out.write(compress(noise(width, height, seed)));
        }
        return file;
    }

    /**
     * Writes a camera-like JPEG: an Exif block with the orientation, the date taken
     * ("yyyy:MM:dd HH:mm:ss"), the pixel size and a small JPEG thumbnail in IFD1.
     */
    public static File cameraJpeg(File file, int width, int height, int seed, int orientation, String taken)
            throws IOException {
        final byte[] image = compress(noise(width, height, seed));
        final byte[] thumbnail = compress(Bitmap.createScaledBitmap(noise(width, height, seed), 80, 60, true));
        final ByteBuffer tiff = ByteBuffer.allocate(190 + thumbnail.length);
        tiff.put(new byte[]{'M', 'M', 0, 42}).putInt(8);
        // IFD0 at 8: orientation, Exif pointer; then IFD1 at 38.
        tiff.putShort((short) 2);
        entry(tiff, 0x112, 3, 1, orientation << 16);
        entry(tiff, 0x8769, 4, 1, 56);
        tiff.putInt(38);
        // IFD1 at 38: the thumbnail's offset and length.
        tiff.putShort((short) 2);
        entry(tiff, 0x201, 4, 1, 190);
        entry(tiff, 0x202, 4, 1, thumbnail.length);
        tiff.putInt(0);
        // Exif IFD at 56: date taken, pixel width and height.
        tiff.putShort((short) 3);
        entry(tiff, 0x9003, 2, 20, 98);
        entry(tiff, 0xa002, 4, 1, width);
        entry(tiff, 0xa003, 4, 1, height);
        tiff.putInt(0);
        tiff.put((taken + "\0").getBytes(StandardCharsets.US_ASCII));
        tiff.position(190);
        tiff.put(thumbnail);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image, 0, 2);
            final int length = 2 + 6 + tiff.capacity();
            out.write(new byte[]{(byte) 0xff, (byte) 0xe1, (byte) (length >> 8), (byte) length,
                    'E', 'x', 'i', 'f', 0, 0});
            out.write(tiff.array());
            out.write(image, 2, image.length - 2);
        }
        return file;
    }

    private static void entry(ByteBuffer ifd, int tag, int type, int count, int value) {
        ifd.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }

    private static Bitmap noise(int width, int height, int seed) {
        final Random random = new Random(seed);
        final int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt() | 0xff000000;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static byte[] compress(Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
