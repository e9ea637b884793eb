package com.lorsalor.testing;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
        final Random random = new Random(seed);
        final int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt() | 0xff000000;
        }
        final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
