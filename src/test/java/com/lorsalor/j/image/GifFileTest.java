/*
 * Checks how still pictures and GIFs are typed, loaded and thumbnailed, using media generated into
 * a temporary folder. Each test wraps the file as an entry, asks MetaFileFactory for its media
 * type, then loads it and compares dimensions, thumbnail width and single pixels. A GIF with one
 * frame counts as a photo and one with two frames as a video. A remote entry records the channels
 * it opens, so the test can show that decoding closes them.
 */
package com.lorsalor.j.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.Rational;
import com.lorsalor.j.decode.ObjectDecoder;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.MediaTests;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pngBmpWebpAndStillGifAreSizedAndShownByTheirPixels() throws Exception {
        // Four 30x20 pictures: PNG, BMP and lossless WebP filled red, and a GIF with a single
        // frame.
        final LocalFile[] files = {
                MediaTests.entry(folder, "a.png", MediaFiles.image(30, 20, Color.RED, Bitmap.CompressFormat.PNG)),
                MediaTests.entry(folder, "b.bmp", MediaFiles.bmp(30, 20, Color.RED)),
                MediaTests.entry(folder, "c.webp", MediaFiles.image(30, 20, Color.RED, Bitmap.CompressFormat.WEBP_LOSSLESS)),
                MediaTests.entry(folder, "d.gif", MediaFiles.gif(30, 20, 1))};
        for (LocalFile file : files) {
            assertEquals(MediaType.PHOTO, MetaFileFactory.getType(file));
            final BaseImage image = MediaTests.load(file.file, context);
            assertEquals(file.getName(), GifFile.class, image.getClass());
            assertEquals(file.getName(), new Rational(30, 20), image.getDimensions());
            // The 60x60 request is larger than the picture, and the asserted 30-pixel width shows
            // the thumbnail is not scaled up past its own size.
            final Bitmap thumbnail = image.decodeThumbnail(
                    new ThumbRequest(context, 60, 60, 0f, null, image.getHexId()));
            assertEquals(file.getName(), 30, thumbnail.getWidth());
            // The generated GIF frame is black at the centre pixel (15, 10) while the other three
            // are red, so the extension picks the expected colour.
            assertEquals(file.getName(), file.getName().endsWith("gif") ? Color.BLACK : Color.RED,
                    thumbnail.getPixel(15, 10));
        }
    }

    @Test
    public void remotePictureDecodesAtOnceAndItsChannelsAreClosed() throws Exception {
        final List<FileChannel> opened = new ArrayList<>();
        // The remote entry reads the PNG through channels and appends each channel it opens to
        // opened, in order.
        final FileEntry remote = MediaTests.remote(MediaTests.write(folder, "a.png",
                MediaFiles.image(30, 20, Color.RED, Bitmap.CompressFormat.PNG)), opened);
        final ObjectDecoder decoder = new ObjectDecoder();
        // The first decode runs the bounds pass and the decode on one channel, the next only the decode
        for (int i = 0; i < 2; i++) {
            // Pass i used channel i, so each pass checks that the channel it just used is closed
            // again.
            assertEquals(30, decoder.decode(new ThumbRequest(context, 60, 60, 0f, null, null), remote).getWidth());
            assertFalse(opened.get(i).isOpen());
        }
    }

    @Test
    public void animatedGifIsAVideoShownByItsFirstFrame() throws Exception {
        // Two frames make the GIF animated, which turns it into a VIDEO rather than a PHOTO.
        final LocalFile file = MediaTests.entry(folder, "loop.gif", MediaFiles.gif(24, 24, 2));
        assertEquals(MediaType.VIDEO, MetaFileFactory.getType(file));
        final MediaFile video = MetaFileFactory.createMediaFile(file, context);
        assertTrue(video instanceof VideoFile);
        video.parseMeta(context, false);
        assertTrue(video.isNotStockThumb());
        assertEquals(file.getLastModified(), video.getTimestamp());
        // A 24x24 request on a 24x24 GIF, so the centre pixel read is the first frame's own, which
        // is black.
        final Bitmap frame = video.decodeThumbnail(new ThumbRequest(context, 24, 24, 0f, null, null));
        assertEquals(Color.BLACK, frame.getPixel(12, 12));
    }

    @Test
    public void pictureOf256KibOrMoreHasNoThumbnailOfItsOwn() throws Exception {
        // Even at three bytes a pixel, 320x280 is 268800 bytes, over the 262144 bytes of 256 KiB,
        // so the size is still read but there is no thumbnail of its own.
        final BaseImage image = MediaTests.load(MediaTests.write(folder, "big.bmp", MediaFiles.bmp(320, 280, Color.RED)), context);
        assertEquals(new Rational(320, 280), image.getDimensions());
        assertFalse(image.isNotStockThumb());
    }
}
