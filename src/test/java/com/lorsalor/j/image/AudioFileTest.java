/*
 * Builds small audio files byte by byte (MP3 with ID3v2 tags, FLAC, Ogg Vorbis) or through
 * Mp4Files (M4A and AAC), and checks that the app reads the same title, artist, album, duration
 * and cover from each. check is the shared path: it classifies the entry with MetaFileFactory,
 * creates the AudioFile, parses its metadata and decodes its thumbnail. Every file carries the
 * same tags, so one set of expectations fits all formats, and the cover width tells an embedded
 * cover (8 pixels) from art found beside the file (12). Some tests call the lower-level readers,
 * Id3Scanner, Mp4Parser and OggReader, directly.
 */
package com.lorsalor.j.image;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.Id3Scanner;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.OggReader;
import com.lorsalor.image.TrackInfo;
import com.lorsalor.mp4.MetadataHandler;
import com.lorsalor.mp4.Mp4Parser;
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
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;

/**
 * Audio files tagged with title "Title", artist "Artist", album "Album", and covers of 8x8 red
 * (embedded) or 12x12 red (beside the file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioFileTest {
    /** The "WM/WMCollectionID" GUID whose album art file is named below. */
    private static final byte[] GUID = {0x78, 0x56, 0x34, 0x12, -68, -102, -16, -34, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Written into the wmp folder, where the last test's collection-id lookup must find it.
     */
    private static final String ALBUM_ART = "AlbumArt_{12345678-9ABC-DEF0-0102-030405060708}_Large.jpg";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] cover = MediaFiles.image(8, 8, Color.RED, Bitmap.CompressFormat.JPEG);

    /** Reads the file as MetaFileFactory builds it; checks the tags and the cover's width. */
    private AudioFile check(LocalFile entry, int durationMs, int coverWidth) throws IOException {
        assertEquals(MediaType.AUDIO, MetaFileFactory.getType(entry));
        final AudioFile audio = (AudioFile) MetaFileFactory.createMediaFile(entry, context);
        audio.parseMeta(context, false);
        assertEquals(entry.getName(), "Title", audio.getTitle());
        assertEquals(entry.getName(), "Artist", audio.getArtist());
        // The hex id joins artist and album with a slash.
        assertEquals(entry.getName(), "Artist/Album", audio.getHexId());
        assertEquals(entry.getName(), durationMs, audio.getDurationMs());
        // A 64x64 request does not enlarge the cover: its width stays that of the source image.
        final Bitmap art = audio.decodeThumbnail(new ThumbRequest(context, 64, 64, 0f, null, null));
        assertEquals(entry.getName(), coverWidth, art.getWidth());
        assertTrue(MediaTests.isRed(art));
        return audio;
    }

    private static int syncsafe(int n) {
        // An ID3v2 syncsafe integer: the low 28 bits are spread over four 7-bit groups, so no byte
        // has its top bit set; for example 200 (0xC8) becomes 0x148.
        return (n & 0x7F) | (n & 0x3F80) << 1 | (n & 0x1FC000) << 2 | (n & 0xFE00000) << 3;
    }

    private static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** An ID3v2.{version} tag of (frame id, content) pairs, then an MPEG audio frame. */
    private static byte[] mp3(int version, Object... frames) {
        // 4096 bytes leave room for every tag these tests build.
        final ByteBuffer tag = ByteBuffer.allocate(4096);
        for (int i = 0; i < frames.length; i += 2) {
            final byte[] content = (byte[]) frames[i + 1];
            tag.put(((String) frames[i]).getBytes(ISO_8859_1));
            // ID3v2.2 frames have a three-character id and a 3-byte size, written as a zero byte
            // and a short, with no flags.
            if (version == 2) {
                tag.put((byte) 0).putShort((short) content.length);
            } else {
                // Version 2.3 frames have a plain 4-byte size and 2.4 frames a syncsafe one, both
                // followed by two flag bytes.
                tag.putInt(version == 4 ? syncsafe(content.length) : content.length).putShort((short) 0);
            }
            tag.put(content);
        }
        // The 10-byte header holds "ID3", the major version, revision 0, flags 0 and the syncsafe
        // tag size, which excludes the header; the 1024 extra bytes hold the audio frame and zero
        // padding after it.
        return ByteBuffer.allocate(1024 + tag.position()).put("ID3".getBytes(ISO_8859_1))
                .put(new byte[]{(byte) version, 0, 0}).putInt(syncsafe(tag.position()))
                .put(tag.array(), 0, tag.position()).put(new byte[]{-1, -5, -112, 0}).array();
    }

    private static byte[] text(String value) {
        // The leading 0 is the ID3 text-encoding byte for ISO-8859-1.
        return concat(new byte[]{0}, value.getBytes(ISO_8859_1));
    }

    private static byte[] littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** A Vorbis comment block: vendor, count and comments, with little-endian lengths. */
    private static byte[] vorbisComments(String... comments) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A vendor length of 4, then the vendor "test".
        out.writeBytes(littleEndian(4));
        out.writeBytes("test".getBytes(UTF_8));
        out.writeBytes(littleEndian(comments.length));
        for (String comment : comments) {
            out.writeBytes(littleEndian(comment.getBytes(UTF_8).length));
            out.writeBytes(comment.getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    /** A FLAC PICTURE block body: a front cover JPEG. */
    private static byte[] flacPicture(byte[] jpeg) {
        // Picture type 3 (front cover), the MIME type, an empty description, 8x8 at 24 bits, 0
        // palette colours and the data length; eight 4-byte fields plus the 10-byte MIME string
        // make the 42.
        return ByteBuffer.allocate(42 + jpeg.length).putInt(3).putInt(10).put("image/jpeg".getBytes(ISO_8859_1))
                .putInt(0).putInt(8).putInt(8).putInt(24).putInt(0).putInt(jpeg.length).put(jpeg).array();
    }

    /** An Ogg page of one logical stream, with its checksum. */
    private static byte[] oggPage(int flags, long granule, int sequence, byte[]... packets) {
        final ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            // Ogg lacing: 255 for each full 255 bytes of a packet, then the remainder, so 600
            // bytes give 255, 255, 90 and a packet of exactly 255 bytes ends with a 0.
            for (int left = packet.length; left >= 0; left -= 255) {
                lacing.write(Math.min(left, 255));
            }
        }
        // The 27-byte page header: capture pattern, version 0, header-type flags, granule
        // position, stream serial, page sequence, a zero checksum filled in below, and the segment
        // count.
        final byte[] page = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN).put("OggS".getBytes(ISO_8859_1))
                .put((byte) 0).put((byte) flags).putLong(granule).putInt(0x5EED).putInt(sequence).putInt(0)
                .put((byte) lacing.size()).array();
        final byte[] bytes = concat(page, lacing.toByteArray(), concat(packets));
        // The Ogg CRC-32: polynomial 0x04C11DB7, most significant bit first, starting at 0, over
        // the whole page while its checksum field is still zero.
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        // Offset 22 is the checksum field: 4 + 1 + 1 + 8 + 4 + 4.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);
        return bytes;
    }

    @Test
    public void mp3GivesTagsDurationAndEmbeddedCover() throws Exception {
        // TLEN gives the length in milliseconds, 183500. The APIC content is encoding 0 with the
        // MIME type, then the MIME terminator, picture type 3 and an empty description's
        // terminator, then the JPEG.
        check(MediaTests.entry(folder, "song.mp3", mp3(3, "TIT2", text("Title"), "TPE1", text("Artist"), "TALB", text("Album"),
                "TLEN", text("183500"), "TRCK", text("3/12"),
                "APIC", concat(text("image/jpeg"), new byte[]{0, 3, 0}, cover))), 183500, 8);
    }

    @Test
    public void id3v22V23AndV24FramesReadAlike() throws Exception {
        final TrackInfo v22 = new TrackInfo();
        // The 2.2 frames use the three-letter forms of the 2.3 ids.
        Id3Scanner.readTags(MediaTests.entry(folder, "a.mp3", mp3(2, "TT2", text("Title"), "TP1", text("Artist"),
                "TAL", text("Album"), "TRK", text("3"), "TLE", text("1500"))), v22);
        final TrackInfo v24 = new TrackInfo();
        // TPE2 and TPE1 are both set, and the expected "Artist" shows that TPE2 wins; TALB uses
        // encoding 3, UTF-8.
        Id3Scanner.readTags(MediaTests.entry(folder, "b.mp3", mp3(4, "TIT2", text("Title"), "TPE2", text("Artist"),
                "TPE1", text("Other"), "TALB", concat(new byte[]{3}, "Album".getBytes(UTF_8)),
                "TRCK", text("3/12"), "TLEN", text("1500"))), v24);
        // TrackInfo's text lists track, artist, title, album and the 1500 ms length as 1.5
        // seconds.
        assertEquals("3. Artist-Title-Album-1.5", v22.toString());
        assertEquals("3. Artist-Title-Album-1.5", v24.toString());
        // A 2.3 extended header (flag 0x40) whose size, 6, leaves out its own four bytes
        final byte[] plain = mp3(3, "TIT2", text("Title"), "TPE1", text("Artist"), "TALB", text("Album"),
                "TRCK", text("3"), "TLEN", text("1500"));
        // The 10 inserted bytes are the extended header: size 6, then 6 bytes of flags and padding
        // size, all zero.
        final byte[] extended = concat(Arrays.copyOf(plain, 10), new byte[]{0, 0, 0, 6, 0, 0, 0, 0, 0, 0},
                Arrays.copyOfRange(plain, 10, plain.length));
        // Sets header flag 0x40 and the new tag size: mp3 allocated 1024 bytes plus the frames, so
        // extended.length - 1024 is the frames plus the 10 inserted bytes.
        ByteBuffer.wrap(extended).put(5, (byte) 0x40).putInt(6, syncsafe(extended.length - 1024));
        final TrackInfo v23 = new TrackInfo();
        Id3Scanner.readTags(MediaTests.entry(folder, "c.mp3", extended), v23);
        assertEquals("3. Artist-Title-Album-1.5", v23.toString());
    }

    @Test
    public void flacGivesDurationTagsAndCoverFromItsLastBlock() throws Exception {
        // The lowercase "artist" must be read like the upper-case names.
        final byte[] comments = vorbisComments("TITLE=Title", "artist=Artist", "ALBUM=Album", "TRACKNUMBER=5");
        final byte[] picture = flacPicture(cover);
        // STREAMINFO: a block header of type 0 and length 34, minimum and maximum block size 4096,
        // 6 zero bytes of frame sizes, the packed long and a 16-byte zero MD5. The long packs a
        // 20-bit rate of 44100, 3 bits of channels minus one (2 channels), 5 bits of
        // bits-per-sample minus one (16) and 36 bits of total samples, 2712150.
        final ByteBuffer flac = ByteBuffer.allocate(1024 + comments.length + picture.length)
                .put("fLaC".getBytes(ISO_8859_1)).putInt(34).putInt(0x10001000).put(new byte[6])
                .putLong(44100L << 44 | 1L << 41 | 15L << 36 | 2712150L).put(new byte[16])
                .putInt(4 << 24 | comments.length).put(comments)
                .putInt(0x86 << 24 | picture.length).put(picture);
        // 2712150 samples / 44100 Hz = 61.5 s, the 61500 ms checked here. The comment block has
        // type 4; 0x86 is the last-block flag 0x80 with type 6, the picture.
        check(MediaTests.entry(folder, "song.flac", flac.array()), 61500, 8);
    }

    @Test
    public void m4aAndAacGiveTagsDurationAndCover() throws Exception {
        for (String name : new String[]{"song.m4a", "song.aac"}) {
            // Both extensions hold the same MP4 audio, and both must be classified as audio; trkn
            // gives track 4 of 9.
            final File file = Mp4Files.audio(new File(folder.getRoot(), name), 200500, Mp4Files.meta(
                    Mp4Files.tag("\u00A9nam", 1, "Title".getBytes(UTF_8)),
                    Mp4Files.tag("\u00A9ART", 1, "Artist".getBytes(UTF_8)),
                    Mp4Files.tag("\u00A9alb", 1, "Album".getBytes(UTF_8)),
                    Mp4Files.tag("trkn", 0, new byte[]{0, 0, 0, 4, 0, 9, 0, 0}),
                    Mp4Files.tag("covr", 13, cover)));
            check(EntryFactory.wrap(file), 200500, 8);
        }
        // An empty name has no extension and is classified as unknown.
        assertEquals(MediaType.UNKNOWN, MetaFileFactory.typeOf(""));
    }

    @Test
    public void m4aXtraEntryOfSizeZeroEndsTheParse() throws Exception {
        // The Xtra box holds 8 zero bytes, so its first entry declares a size of zero.
        final LocalFile file = EntryFactory.wrap(Mp4Files.audio(new File(folder.getRoot(), "song.m4a"), 1000,
                Mp4Files.box("Xtra", new byte[8])));
        // A handler of its own, so that a parse that never ends holds no other test up
        final MetadataHandler handler = new MetadataHandler();
        handler.init(new TrackInfo(), file);
        // The assertion after join fails if the parse is still running after 10 s.
        final Thread parse = new Thread(() -> {
            try {
                new Mp4Parser(MetadataHandler.createTree(handler)).parse(file, 512);
            } catch (IOException ignored) {
            }
        });
        parse.setDaemon(true);
        parse.start();
        parse.join(10000);
        assertFalse(parse.isAlive());
    }

    @Test
    public void oggGivesTagsDurationAndEmbeddedCoverAndItsPagesInTurn() throws Exception {
        // The Vorbis identification header: packet type 1, "vorbis", version 0, 2 channels, 44100
        // Hz, a nominal bitrate of 128000 between zero limits, the block-size byte and framing bit
        // 1.
        final byte[] identification = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 1).put("vorbis".getBytes(ISO_8859_1)).putInt(0).put((byte) 2).putInt(44100)
                .putInt(0).putInt(128000).putInt(0).put((byte) 0xB8).put((byte) 1).array();
        // The comment header: packet type 3, "vorbis", the comments with the cover as a base64
        // FLAC picture block, then framing bit 1.
        final byte[] comments = concat(new byte[]{3}, "vorbis".getBytes(ISO_8859_1), vorbisComments(
                "TITLE=Title", "ARTIST=Artist", "ALBUM=Album",
                "METADATA_BLOCK_PICTURE=" + Base64.getEncoder().encodeToString(flacPicture(cover))), new byte[]{1});
        // A minimal setup header: type 5, "vorbis" and 8 zero bytes.
        final byte[] setup = concat(new byte[]{5}, "vorbis".getBytes(ISO_8859_1), new byte[8]);
        // Flags 2 and 4 mark the first and last pages of the stream; the last granule position,
        // 44100 * 42 samples, gives the 42000 ms duration, and page 1 carries two packets.
        final LocalFile ogg = MediaTests.entry(folder, "song.ogg", concat(oggPage(2, 0, 0, identification),
                oggPage(0, 0, 1, comments, setup), oggPage(4, 44100L * 42, 2, new byte[600])));
        check(ogg, 42000, 8);
        // Passing over a page that continues no packet lands on the next page
        try (OggReader reader = new OggReader(ogg)) {
            // A readPage(true) call returns the first page with no packets, and the next call
            // returns the second page's comment and setup packets.
            assertTrue(reader.readPage(true).packets.isEmpty());
            assertEquals(2, reader.readPage(false).packets.size());
        }
    }

    @Test
    public void coverFallsBackToFolderJpgOrAlbumArtFileByCollectionId() throws Exception {
        final byte[] art = MediaFiles.image(12, 12, Color.RED, Bitmap.CompressFormat.JPEG);
        final Object[] tags = {"TIT2", text("Title"), "TPE1", text("Artist"), "TALB", text("Album"), "TLEN", text("1000")};
        // Folder.jpg beside a song whose tag has no picture; its 12-pixel width tells it from an
        // embedded cover.
        MediaTests.write(folder, "folder/Folder.jpg", art);
        check(MediaTests.entry(folder, "folder/song.mp3", mp3(3, tags)), 1000, 12);

        MediaTests.write(folder, "wmp/" + ALBUM_ART, art);
        final Object[] withId = Arrays.copyOf(tags, tags.length + 2);
        // A PRIV frame: the owner "WM/WMCollectionID" ending in a zero byte, then the 16 GUID
        // bytes.
        withId[tags.length] = "PRIV";
        withId[tags.length + 1] = concat("WM/WMCollectionID\0".getBytes(ISO_8859_1), GUID);
        check(MediaTests.entry(folder, "wmp/song.mp3", mp3(3, withId)), 1000, 12);

        // An Xtra entry: total size, name length 17, the name, value count 1, value size 22, a
        // 2-byte type and the GUID; 4 + 4 + 17 + 4 + 4 + 2 + 16 = 51, and 22 = 4 + 2 + 16.
        final byte[] entry = ByteBuffer.allocate(51).putInt(51).putInt(17).put("WM/WMCollectionID".getBytes(ISO_8859_1))
                .putInt(1).putInt(22).putShort((short) 72).put(GUID).array();
        // The M4A sits in the same wmp folder and finds the same art file through the id in its
        // Xtra box.
        check(EntryFactory.wrap(Mp4Files.audio(new File(folder.getRoot(), "wmp/song.m4a"), 1000,
                Mp4Files.meta(Mp4Files.tag("\u00A9nam", 1, "Title".getBytes(UTF_8)),
                        Mp4Files.tag("\u00A9ART", 1, "Artist".getBytes(UTF_8)),
                        Mp4Files.tag("\u00A9alb", 1, "Album".getBytes(UTF_8))),
                Mp4Files.box("Xtra", entry))), 1000, 12);
    }
}
