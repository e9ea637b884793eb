/*
 * Builds one RAW file per supported layout from TiffFiles directories and checks that each loads
 * as its own parser class. The shared check helper writes the bytes, loads them through MediaTests
 * and asserts the class, the 64x48 size, the date to the second, the rotation, the source bytes
 * and a red 16-pixel thumbnail. Each test therefore only has to place the preview and thumbnail
 * where its format keeps them. The last test covers files that lack the directories their format
 * expects.
 */
package com.lorsalor.j.meta.raw;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.MediaTests;
import com.lorsalor.testing.TiffFiles;
import com.lorsalor.testing.TiffFiles.Dir;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * RAW files made of a blue 64x48 preview JPEG and a red 16x12 thumbnail JPEG, placed where each
 * format keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RawParsersTest {
    private static final String TAKEN = "2020:02:29 23:59:58";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] preview = MediaFiles.image(64, 48, Color.BLUE, JPEG);
    private final byte[] thumbnail = MediaFiles.image(16, 12, Color.RED, JPEG);

    private static Dir exif() {
        return new Dir().ascii(0x9003, TAKEN);
    }

    /**
     * Loads the file as MediaConsolidator and ScaledImageJob do, and checks what the viewer and
     * the grid get from it.
     */
    private BaseImage check(String name, byte[] bytes, Class<?> parser, float rotation,
            byte[] source) throws IOException {
        final BaseImage image = MediaTests.load(MediaTests.write(folder, name, bytes), context);
        assertEquals(parser, image.getClass());
        assertEquals(name, new Rational(64, 48), image.getDimensions());
        assertEquals(name, MediaTests.localMillis(2020, 2, 29, 23, 59, 58) / 1000,
                image.getTimestamp() / 1000);
        assertEquals(name, rotation, image.getRotation(), 0f);
        // source is what readRawBytes must return: the preview alone for most formats, the whole
        // embedded JPEG for RAF and RW2.
        assertArrayEquals(name, source, image.readRawBytes());
        final Bitmap thumb = image.decodeThumbnail(
                new ThumbRequest(context, 160, 160, 0f, null, image.getHexId()));
        // Asked for 160x160 yet still 16 wide and red, so this is the thumbnail at its own size
        // and not the scaled preview.
        assertEquals(name, 16, thumb.getWidth());
        assertTrue(name, MediaTests.isRed(thumb));
        return image;
    }

    @Test
    public void cr2GivesPreviewAsSourceAndIfd1JpegAsThumbnail() throws Exception {
        // In this little-endian CR2, IFD0 gives the 64x48 size, orientation 8 for 270 degrees and
        // the preview as its strip, while the next directory holds the thumbnail.
        final Dir ifd0 = new Dir().shorts(0x100, 64).shorts(0x101, 48).shorts(0x112, 8)
                .blob(0x111, 0x117, preview).dirs(0x8769, exif())
                .next(new Dir().blob(0x201, 0x202, thumbnail));
        final BaseImage image = check("shot.cr2", TiffFiles.tiff(ByteOrder.LITTLE_ENDIAN, 42, ifd0),
                Cr2Parser.class, 270f, preview);
        // Decoding the source bytes yields the blue preview at its full 64 width, not the red
        // thumbnail.
        final Bitmap full = image.decodeBytes(new ThumbRequest(context, 64, 64, 270f, null, null),
                image.readRawBytes());
        assertEquals(64, full.getWidth());
        assertFalse(MediaTests.isRed(full));
    }

    @Test
    public void nefTakesPreviewFromSubIfdAndThumbnailFromMakerNote() throws Exception {
        final byte[] tiff = TiffFiles.tiff(ByteOrder.BIG_ENDIAN, 42,
                new Dir().dirs(0x11, new Dir().blob(0x201, 0x202, thumbnail)));
        // The maker note is a 10-byte header followed by a complete big-endian TIFF whose 0x11
        // entry points to a directory holding the thumbnail.
        final byte[] makerNote = ByteBuffer.allocate(10 + tiff.length)
                .put("Nikon\0\2\u0010\0\0".getBytes(StandardCharsets.ISO_8859_1)).put(tiff).array();
        // Two SubIFDs: the first holds the preview, the second only the 64x48 size. Orientation 6
        // gives 90 degrees.
        final Dir ifd0 = new Dir().shorts(0x112, 6)
                .dirs(0x14A, new Dir().blob(0x201, 0x202, preview), new Dir().longs(0x100, 64).longs(0x101, 48))
                .dirs(0x8769, exif().undefined(0x927C, makerNote));
        check("shot.nef", TiffFiles.tiff(ByteOrder.BIG_ENDIAN, 42, ifd0), NefParser.class, 90f, preview);
        // Read through channels, as remote files are: each is closed after use
        final List<FileChannel> opened = new ArrayList<>();
        // Every channel the remote entry opens while loading must be closed again afterwards.
        final BaseImage remote = new NefParser(MediaTests.remote(new File(folder.getRoot(), "shot.nef"), opened));
        remote.loadMetaData(context, false);
        assertEquals(new Rational(64, 48), remote.getDimensions());
        for (FileChannel channel : opened) {
            assertFalse(channel.isOpen());
        }
    }

    @Test
    public void orfTakesPreviewAndThumbnailFromOlympusMakerNote() throws Exception {
        // The maker note is its own little-endian directory after a 12-byte header. The thumbnail
        // is stored inline under 0x100, and the preview sits in the 0x2020 sub-directory.
        final byte[] makerNote = TiffFiles.write(ByteOrder.LITTLE_ENDIAN,
                "OLYMPUS\0II\3\0".getBytes(StandardCharsets.ISO_8859_1), new Dir()
                        .undefined(0x100, thumbnail)
                        .dirs(0x2020, new Dir().blob(0x101, 0x102, preview)));
        final Dir ifd0 = new Dir().shorts(0x112, 3).dirs(0x8769, exif().undefined(0x927C, makerNote));
        // The ORF uses 0x4F52 in place of 42 as its TIFF magic, and orientation 3 gives 180
        // degrees.
        check("shot.orf", TiffFiles.tiff(ByteOrder.LITTLE_ENDIAN, 0x4F52, ifd0), OrfParser.class,
                180f, preview);
    }

    @Test
    public void rafTakesTheEmbeddedJpegAndItsExifThumbnail() throws Exception {
        final byte[] jpeg = TiffFiles.exifJpeg(preview, TiffFiles.tiff(ByteOrder.BIG_ENDIAN, 42,
                new Dir().shorts(0x112, 1).dirs(0x8769, exif().shorts(0xA002, 64).shorts(0xA003, 48))
                        .next(new Dir().blob(0x201, 0x202, thumbnail))));
        // After the signature, bytes 84 and 88 hold the JPEG's offset, 100, and its length, both
        // big-endian as ByteBuffer writes by default.
        final ByteBuffer raf = ByteBuffer.allocate(100 + jpeg.length)
                .put("FUJIFILMCCD-RAW 0201".getBytes(StandardCharsets.ISO_8859_1));
        raf.putInt(84, 100).putInt(88, jpeg.length).position(100);
        // The whole embedded JPEG is the source, and its own Exif gives the size, the date and the
        // thumbnail; orientation 1 means no rotation.
        check("shot.raf", raf.put(jpeg).array(), RafParser.class, 0f, jpeg);
    }

    @Test
    public void rw2TakesItsJpgFromRawAndThatJpegsThumbnail() throws Exception {
        final byte[] jpeg = TiffFiles.exifJpeg(preview, TiffFiles.tiff(ByteOrder.BIG_ENDIAN, 42,
                new Dir().shorts(0x112, 8).dirs(0x8769, new Dir().shorts(0xA002, 64).shorts(0xA003, 48))
                        .next(new Dir().blob(0x201, 0x202, thumbnail))));
        // The RW2 uses magic 0x55 and keeps the whole JPEG in entry 0x2E. The date comes from the
        // outer Exif, while the 270 rotation and the thumbnail come from the embedded JPEG's
        // orientation 8 and IFD1.
        check("shot.rw2", TiffFiles.tiff(ByteOrder.LITTLE_ENDIAN, 0x55,
                new Dir().undefined(0x2E, jpeg).dirs(0x8769, exif())), Rw2Parser.class, 270f, jpeg);
    }

    @Test
    public void pentaxDngTakesPreviewFromSubIfdAndThumbnailFromMakerNote() throws Exception {
        // The maker note follows a 10-byte header and gives the 16x12 thumbnail size and the
        // thumbnail's data through entries 4 and 3.
        final byte[] makerNote = TiffFiles.write(ByteOrder.BIG_ENDIAN,
                "PENTAX \0MM".getBytes(StandardCharsets.ISO_8859_1),
                new Dir().shorts(2, 16, 12).blob(4, 3, thumbnail));
        // Of the two SubIFDs, the 4000x3000 one has no image data, and the 64x48 one holding the
        // preview gives the reported size.
        final Dir ifd0 = new Dir().ascii(0x10F, "PENTAX").shorts(0x112, 6)
                .dirs(0x14A, new Dir().longs(0x100, 4000).longs(0x101, 3000),
                        new Dir().longs(0x100, 64).longs(0x101, 48).blob(0x111, 0x117, preview))
                .dirs(0x8769, exif().undefined(0x927C, makerNote));
        check("shot.dng", TiffFiles.tiff(ByteOrder.LITTLE_ENDIAN, 42, ifd0), DngParser.class, 90f, preview);
    }

    @Test
    public void rawLackingExpectedDirectories() throws Exception {
        // A CR2 needs its second directory: without it the image falls back to the stock picture
        final BaseImage cr2 = MediaTests.load(MediaTests.write(folder, "one.cr2", TiffFiles.tiff(ByteOrder.LITTLE_ENDIAN,
                42, new Dir().blob(0x111, 0x117, preview).dirs(0x8769, exif()))), context);
        assertNull(cr2.getDimensions());
        assertFalse(cr2.isNotStockThumb());
        // An SRW without SubIFDs still has its thumbnail and overlay rows
        final Dir ifd1 = new Dir().dirs(0x14A, new Dir().blob(0x201, 0x202, thumbnail));
        // The thumbnail sits in a sub-directory of IFD1, which is reached through IFD0's next
        // link.
        final BaseImage srw = MediaTests.load(MediaTests.write(folder, "flat.srw", TiffFiles.tiff(ByteOrder.LITTLE_ENDIAN,
                42, new Dir().shorts(0x112, 6).dirs(0x8769, exif()).next(ifd1))), context);
        assertTrue(srw.isNotStockThumb());
        assertEquals(16, srw.decodeThumbnail(new ThumbRequest(context, 160, 160, 0f, null, null)).getWidth());
        final List<String> rows = MediaTests.rows(srw.parseMeta(context, true), context);
        // The Exif here carries only the date, and the overlay holds a single row.
        assertEquals(1, rows.size());
    }
}
