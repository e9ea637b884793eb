/*
 * Checks how MP4, WebM and unreadable video files give their date, size, duration, overlay rows
 * and thumbnail. MP4 clips come from Mp4Files, while the WebM file is assembled here by ebml, uint
 * and text. These helpers nest byte arrays, so the file's element tree reads straight from the
 * test code. Files without a usable date must fall back to their modification time and to the
 * stock thumbnail.
 */
package com.lorsalor.j.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.Mp4Parser;
import com.lorsalor.image.Rational;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.MediaTests;
import com.lorsalor.testing.Mp4Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** An EBML element: its id, a one-byte size, or an eight-byte one from 127 bytes on, and the data. */
    private static byte[] ebml(int id, byte[]... parts) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            data.writeBytes(part);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the id's leading zero bytes, so 0xAE is written as one byte, 0x4489 as two and
        // 0x18538067 as four.
        final int skip = Integer.numberOfLeadingZeros(id) / 8;
        out.write(ByteBuffer.allocate(4).putInt(id).array(), skip, 4 - skip);
        // A size below 127 fits in one byte with its top bit set, so 12 becomes 0x8C. 127 would
        // give 0xFF, which EBML keeps for an unknown size, so larger data takes eight bytes led by
        // 0x01.
        out.writeBytes(data.size() < 127 ? new byte[]{(byte) (0x80 | data.size())}
                : ByteBuffer.allocate(8).putLong(0x0100000000000000L | data.size()).array());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private static byte[] uint(int id, long value, int bytes) {
        // Keeps the last bytes of the big-endian long, so 640 in two bytes is 0x02 0x80; the value
        // must fit in that many bytes.
        return ebml(id, Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(value).array(), 8 - bytes, 8));
    }

    private static byte[] text(int id, String value) {
        return ebml(id, value.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mp4GivesDateSizeDurationCodecsAndSidecarThumbnail() throws Exception {
        final long created = MediaTests.localMillis(2019, 7, 1, 8, 30, 0);
        final LocalFile entry = EntryFactory.wrap(Mp4Files.video(new File(folder.getRoot(), "clip.mp4"),
                created, 320, 240, 83500));
        // A red JPEG in the .thumbnails folder beside the clip, with an upper-case extension,
        // serves as the sidecar thumbnail.
        MediaTests.write(folder, ".thumbnails/clip.JPG", MediaFiles.image(32, 24, Color.RED, Bitmap.CompressFormat.JPEG));
        assertTrue(entry.getLength() > 50 * 1024);
        assertEquals(MediaType.VIDEO, MetaFileFactory.getType(entry));

        final MediaFile video = MetaFileFactory.createMediaFile(entry, context);
        final List<String> rows = MediaTests.rows(video.parseMeta(context, true), context);
        // The stored UTC time is read as local time
        final long taken = created - Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        assertEquals(taken, video.getTimestamp());
        assertEquals(new Rational(320, 240), video.getDimensions());
        // 83500 ms shows as 01:24, so the half second rounds up.
        assertEquals(List.of("01:24", "320x240", DateFormat.getDateTimeInstance().format(taken)), rows);
        final Bitmap thumbnail = video.decodeThumbnail(new ThumbRequest(context, 32, 32, 0f, null, video.getHexId()));
        assertTrue(MediaTests.isRed(thumbnail));

        final Mp4Parser parser = new Mp4Parser(entry);
        assertTrue(parser.read());
        final Mp4Parser.TrackAtom[] tracks = parser.getTracks();
        // The first track is the avc1 video and the second the mp4a audio.
        assertEquals("avc1", tracks[0].getName());
        assertTrue(tracks[0].isVideo());
        assertEquals("mp4a", tracks[1].getName());
        assertFalse(tracks[1].isVideo());
    }

    @Test
    public void webmGivesDateSizeAndDuration() throws Exception {
        final long dateUtcMs = 1646370367000L; // 2022-03-04 05:06:07 UTC
        // A scale of 1000000 makes the 12500.0 duration read as 12500 ms. The date is nanoseconds
        // counted from an epoch 978307200000 ms after the Unix one. The tracks are a 640x360 VP9
        // video and an Opus audio track.
        final byte[] segment = ebml(0x18538067,
                ebml(0x1549A966, uint(0x2AD7B1, 1000000, 3),
                        ebml(0x4489, ByteBuffer.allocate(8).putDouble(12500.0).array()),
                        uint(0x4461, (dateUtcMs - 978307200000L) * 1000000L, 8)),
                ebml(0x1654AE6B,
                        ebml(0xAE, uint(0xD7, 1, 1), uint(0x83, 1, 1), text(0x86, "V_VP9"),
                                ebml(0xE0, uint(0xB0, 640, 2), uint(0xBA, 360, 2),
                                        uint(0x54B0, 640, 2), uint(0x54BA, 360, 2))),
                        ebml(0xAE, uint(0xD7, 2, 1), uint(0x83, 2, 1), text(0x86, "A_OPUS"))));
        // The EBML header with the webm doc type, written ahead of the segment.
        final byte[] header = ebml(0x1A45DFA3, uint(0x4286, 1, 1), text(0x4282, "webm"),
                uint(0x4287, 2, 1), uint(0x4285, 2, 1));
        final LocalFile entry = MediaTests.entry(folder, "talk.webm", ByteBuffer.allocate(header.length + segment.length)
                .put(header).put(segment).array());

        final MediaFile video = MetaFileFactory.createMediaFile(entry, context);
        video.parseMeta(context, false);
        assertEquals(dateUtcMs, video.getTimestamp());
        assertEquals(new Rational(640, 360), video.getDimensions());
        assertEquals(12500, video.getDurationMs());
    }

    @Test
    public void videosWithoutAReadableDateTakeTheFileDate() throws Exception {
        // This creation time gives no readable date, just like the all-zero mp4 and mkv files
        // written next.
        Mp4Files.video(new File(folder.getRoot(), "undated.mp4"), -2082844800000L, 320, 240, 1000);
        MediaTests.write(folder, "bad.mp4", new byte[1024]);
        MediaTests.write(folder, "bad.mkv", new byte[1024]);
        for (String name : new String[]{"undated.mp4", "bad.mp4", "bad.mkv"}) {
            final LocalFile entry = EntryFactory.wrap(new File(folder.getRoot(), name));
            final MediaFile video = MetaFileFactory.createMediaFile(entry, context);
            final List<String> rows = MediaTests.rows(video.parseMeta(context, true), context);
            // The last overlay row is the date, which here must be the file's modification time.
            assertEquals(name, DateFormat.getDateTimeInstance().format(entry.getLastModified()),
                    rows.get(rows.size() - 1));
            assertFalse(video.isNotStockThumb());
        }
    }
}
