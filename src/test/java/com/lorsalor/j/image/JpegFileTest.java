/*
 * Checks JPEG loading, Exif parsing, the photo overlay rows and the histogram drawable. Most tests
 * build a blue 64x48 JPEG whose Exif block is a big-endian TIFF made from TiffFiles.Dir trees.
 * Each such test loads the file through MediaTests and compares dimensions, timestamp, rotation,
 * thumbnail and the overlay rows that JpegFile.fromBytes gives. The histogram tests draw
 * HistogramDrawable into bitmaps and read pixels back to measure peak heights and where the
 * drawing lands.
 */
package com.lorsalor.j.image;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.lorsalor.drawable.HistogramDrawable;
import com.lorsalor.drawable.HistogramInsetDrawable;
import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.image.ExifReader;
import com.lorsalor.image.Ifd;
import com.lorsalor.image.Rational;
import com.lorsalor.image.TiffTags;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.MediaTests;
import com.lorsalor.testing.TiffFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JpegFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A blue 64x48 photo with the given Exif directories. */
    private File photo(TiffFiles.Dir ifd0) throws IOException {
        // The TIFF, big endian with magic 42, becomes the Exif segment of the JPEG, and ifd0 is
        // its first directory.
        return MediaTests.write(folder, "photo.jpg", TiffFiles.exifJpeg(MediaFiles.image(64, 48, Color.BLUE, JPEG),
                TiffFiles.tiff(ByteOrder.BIG_ENDIAN, 42, ifd0)));
    }

    @Test
    public void jpegGivesSizeDateOrientationThumbnailAndOverlayRows() throws Exception {
        // Each rational is numerator then denominator, so exposure 10/2500 shows as 1/250,
        // aperture 28/10 as f/2.8 and focal length 50/1 as 50 mm; program 3 becomes Aperture
        // priority, ISO 200 stays 200 and flash 1 shows Yes.
        final TiffFiles.Dir exif = new TiffFiles.Dir().ascii(0x9003, "2021:06:15 10:20:30")
                .rational(0x829A, 10, 2500).rational(0x829D, 28, 10).shorts(0x8822, 3)
                .shorts(0x8827, 200).shorts(0x9209, 1).rational(0x920A, 50, 1)
                .shorts(0xA002, 64).shorts(0xA003, 48);
        // Orientation 6 gives the 90 degree rotation asserted below, and the next directory holds
        // a red 16x12 JPEG, so red pixels prove the thumbnail came from there and not from the
        // blue photo.
        final File file = photo(new TiffFiles.Dir().shorts(0x112, 6).dirs(0x8769, exif)
                .next(new TiffFiles.Dir().shorts(0x103, 6)
                        .blob(0x201, 0x202, MediaFiles.image(16, 12, Color.RED, JPEG))));

        // As ScaledImageJob, BitmapJob and GeocodeJob use it
        final BaseImage image = MediaTests.load(file, context);
        assertTrue(image instanceof JpegFile);
        assertEquals(new Rational(64, 48), image.getDimensions());
        final long taken = MediaTests.localMillis(2021, 6, 15, 10, 20, 30);
        assertEquals(taken / 1000, image.getTimestamp() / 1000);
        assertEquals(90f, image.getRotation(), 0f);
        final Bitmap thumbnail = image.decodeThumbnail(new ThumbRequest(context, 160, 160,
                image.getRotation(), null, image.getHexId()));
        // Turned by 90 degrees the 16x12 thumbnail is 12x16, and fitting that into 160x160 scales
        // it by 10 to 120x160.
        assertEquals("the upright 12x16 Exif thumbnail, fitted", "120x160",
                thumbnail.getWidth() + "x" + thumbnail.getHeight());
        assertTrue(MediaTests.isRed(thumbnail));
        final byte[] bytes = image.readRawBytes();
        assertArrayEquals(Files.readAllBytes(file.toPath()), bytes);
        // 64x48 is 3072 pixels, which rounds to 0.0 megapixels at one decimal.
        assertEquals(List.of(DateFormat.getDateTimeInstance().format(taken), "0.0 MP (64x48)",
                "Aperture priority", "Exposure|1/250", "Aperture|f/2.8", "ISO|200",
                "Flash|" + context.getString(android.R.string.yes), "50 mm"),
                MediaTests.rows(JpegFile.fromBytes(bytes, context), context));
    }

    @Test
    public void shortValuesAbove32767ReadUnsigned() throws Exception {
        // 51200 and 40000 are above 32767, so read as signed shorts they would turn negative; read
        // unsigned, 40000x10000 gives 400.0 MP.
        final File file = photo(new TiffFiles.Dir().dirs(0x8769, new TiffFiles.Dir()
                .shorts(0x8827, 51200).shorts(0xA002, 40000).shorts(0xA003, 10000)));
        assertEquals(new Rational(40000, 10000), MediaTests.load(file, context).getDimensions());
        assertEquals(List.of("400.0 MP (40000x10000)", "ISO|51200"),
                MediaTests.rows(JpegFile.fromBytes(Files.readAllBytes(file.toPath()), context), context));
    }

    @Test
    public void subIfdsAndLargeValuesAreFoundFromTheTiffHeader() throws Exception {
        // 250 copies of a 20-character sentence make 5000 characters, far too long to sit inside a
        // directory entry, so the value is stored elsewhere and reached through its offset.
        final String description = "A long description. ".repeat(250);
        final File file = photo(new TiffFiles.Dir().ascii(0x10E, description)
                .dirs(0x14A, new TiffFiles.Dir().longs(0x100, 4000)));
        final Ifd ifd0 = new ExifReader().parse(EntryFactory.wrap(file)).get(0);
        assertEquals(4000, ifd0.getSubDirectories().get(0).getInt(TiffTags.IMAGE_WIDTH, -1));
        // ISO 8859-1 maps each byte to one char, so indexOf gives the byte position of the text in
        // the file, which must equal the offset the reader recorded.
        assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).indexOf(description),
                ifd0.getLarge((short) 0x10E).offset);
    }

    @Test
    public void overlayLeavesOutRowsWithoutUsableValues() throws Exception {
        // Zero exposure and aperture, program 9 and ISO 0 yield no rows, leaving only flash 16,
        // which shows No.
        final TiffFiles.Dir exif = new TiffFiles.Dir().rational(0x829A, 0, 1)
                .rational(0x829D, 0, 1).shorts(0x8822, 9).shorts(0x8827, 0).shorts(0x9209, 16);
        final File file = photo(new TiffFiles.Dir().dirs(0x8769, exif));
        assertEquals(List.of("Flash|No"),
                MediaTests.rows(JpegFile.fromBytes(Files.readAllBytes(file.toPath()), context), context));
    }

    @Test
    public void withoutIfd1TheWholePictureIsTheThumbnail() throws Exception {
        // Only IFD0 is written, so there is no embedded thumbnail and the blue picture itself is
        // decoded, its 64 width filling the 64x64 request.
        final BaseImage image = MediaTests.load(photo(new TiffFiles.Dir().shorts(0x112, 1)), context);
        final Bitmap thumbnail = image.decodeThumbnail(new ThumbRequest(context, 64, 64, 0f, null, null));
        assertEquals(64, thumbnail.getWidth());
        assertFalse(MediaTests.isRed(thumbnail));
    }

    @Test
    public void withoutExifSizeComesFromThePixelsAndDateFromTheFile() throws Exception {
        final File file = MediaTests.write(folder, "plain.jpg", MediaFiles.image(40, 30, Color.BLUE, JPEG));
        final BaseImage image = MediaTests.load(file, context);
        assertEquals(new Rational(40, 30), image.getDimensions());
        assertEquals(file.lastModified(), image.getTimestamp());
        // No thumbnail of its own, yet the fallback still gives the 40-pixel picture, while
        // fromBytes returns null for a file without Exif.
        assertFalse(image.isNotStockThumb());
        assertEquals(40, image.getThumbnailOrFallback(new ThumbRequest(context, 40, 40, 0f, null, null)).getWidth());
        assertNull(JpegFile.fromBytes(Files.readAllBytes(file.toPath()), context));
    }

    @Test
    public void notAJpegGivesNoMetadata() throws Exception {
        // For 600 zero bytes named .jpg the factory still makes an image, but loadMetaData returns
        // null and the date falls back to the file's.
        final File file = MediaTests.write(folder, "fake.jpg", new byte[600]);
        final BaseImage image = (BaseImage) MetaFileFactory.createMediaFile(EntryFactory.wrap(file), context);
        assertNull(image.loadMetaData(context, true));
        assertFalse(image.isNotStockThumb());
        assertEquals(file.lastModified(), image.getTimestamp());
    }

    /** The histogram of the photo's bytes (GeocodeJob's, with the histogram on), drawn 512 x 400. */
    private static Bitmap histogram(byte[] photo) {
        final HistogramDrawable histogram = new HistogramDrawable();
        histogram.buildHistogram(photo);
        histogram.setBounds(0, 0, 512, 400);
        final Bitmap drawn = Bitmap.createBitmap(512, 400, Bitmap.Config.ARGB_8888);
        histogram.draw(new Canvas(drawn));
        return drawn;
    }

    /** How far down, below the frame, the fill starts just left of a grey level's peak. */
    private static int peakTop(Bitmap histogram, int grey) {
        // Scans down from y 8 in column 2 * grey - 1 (two columns per level across 512) until the
        // red channel reaches 128. A smaller result means a taller peak, and 400 means no fill was
        // found.
        int y = 8;
        while (y < 400 && Color.red(histogram.getPixel(2 * grey - 1, y)) < 128) {
            y++;
        }
        return y;
    }

    @Test
    public void theHistogramCountsEachRowOnceAtAnyWidth() throws Exception {
        // 256-row strips at this width: 256 rows of grey 64, 256 of grey 192, then 16 of grey 64.
        final int[] pixels = new int[1024 * 528];
        Arrays.fill(pixels, Color.rgb(64, 64, 64));
        Arrays.fill(pixels, 1024 * 256, 1024 * 512, Color.rgb(192, 192, 192));
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 1024, 528, Bitmap.Config.ARGB_8888).compress(PNG, 100, png);
        final Bitmap bands = histogram(png.toByteArray());
        assertTrue(peakTop(bands, 64) < peakTop(bands, 192));
        // Wider than 16384 pixels.
        assertTrue(peakTop(histogram(MediaFiles.image(16400, 16, Color.rgb(64, 64, 64), PNG)), 64) < 200);
    }

    @Test
    public void theHistogramFollowsItsBoundsFromEitherSetBounds() {
        final HistogramDrawable histogram = new HistogramDrawable();
        histogram.buildHistogram(MediaFiles.image(64, 48, Color.GRAY, PNG));
        final Bitmap drawn = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // The first draw at 100x50 cannot reach (150, 75); only the 200x100 draw can, so a visible
        // pixel there shows the second bounds were used.
        histogram.setBounds(0, 0, 100, 50);
        histogram.draw(new Canvas(drawn));
        histogram.setBounds(0, 0, 200, 100);
        histogram.draw(new Canvas(drawn));
        assertTrue(Color.alpha(drawn.getPixel(150, 75)) > 0);
        // Over a wide 600 x 400 view it sits top right, 200 x 100 and 4 px in.
        drawn.eraseColor(Color.TRANSPARENT);
        // With the 4 px inset in a 600-wide view, the 200x100 histogram spans x 396 to 596 and y 4
        // to 104, so (500, 50) is drawn and (100, 50) stays transparent.
        final HistogramInsetDrawable inset = new HistogramInsetDrawable(histogram, 0);
        inset.setBounds(0, 0, 600, 400);
        inset.draw(new Canvas(drawn));
        assertTrue(Color.alpha(drawn.getPixel(500, 50)) > 0);
        assertEquals(0, Color.alpha(drawn.getPixel(100, 50)));
    }
}
