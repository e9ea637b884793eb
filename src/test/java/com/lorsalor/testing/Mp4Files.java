/*
 * Builds MP4 boxes bottom-up as byte arrays: box wraps parts with a size and type, ints gives
 * big-endian fields, and the private helpers assemble the fixed layouts. video and audio join ftyp
 * and moov, and write appends an mdat padded so the file reaches a minimum size. Times use a
 * timescale of 1000, so durations are given in milliseconds.
 */
package com.lorsalor.testing;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small ISO base media (MP4/M4A) files for tests. The tracks have no samples; the mdat box
 * only pads the file to a given size.
 */
public final class Mp4Files {
    /**
     * Seconds from 1904-01-01, where MP4 times start, to 1970-01-01.
     */
    private static final long SECONDS_TO_1970 = 2082844800L;
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    private Mp4Files() {
    }

    /**
     * A box: its size, its four-character type (ISO-8859-1, so "\u00A9nam" works) and the
     * payload parts in order.
     */
    public static byte[] box(String type, byte[]... parts) {
        // The 8 covers the size and type fields: ftyp's parts of 4, 4 and 16 bytes make a 32-byte
        // box; type must encode to exactly four bytes.
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        final ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] part : parts) {
            box.put(part);
        }
        return box.array();
    }

    /**
     * Big-endian 32-bit values.
     */
    public static byte[] ints(int... values) {
        final ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /**
     * Writes a video MP4 of at least 64 KiB, above the app's 50 KB scan floor: ftyp, moov with an
     * avc1 video track of width x height and an mp4a sound track, and a padding mdat.
     *
     * @param created    creation time in epoch milliseconds, stored in whole seconds as UTC
     * @param durationMs duration of the movie and both tracks
     */
    public static File video(File file, long created, int width, int height, int durationMs) throws IOException {
        // Converts to MP4 seconds: created 0 gives 2082844800; later times pass Integer.MAX_VALUE
        // and turn negative, but putInt writes the same 32 bits an unsigned reader expects.
        final int time = (int) (created / 1000 + SECONDS_TO_1970);
        // The movie header names 3 as the next track id after tracks 1 and 2; the video sample
        // entry packs width and height into one int as two 16-bit halves.
        final byte[] moov = box("moov", movieHeader(time, durationMs, 3),
                track(1, time, durationMs, width, height, "vide", box("vmhd", ints(1, 0, 0)),
                        box("avc1", ints(0, 1, 0, 0, 0, 0, width << 16 | height, 0x480000, 0x480000, 0),
                                new byte[]{0, 1}, new byte[32], new byte[]{0, 24, -1, -1})),
                track(2, time, durationMs, 0, 0, "soun", box("smhd", ints(0, 0)), soundEntry()));
        return write(file, 64 * 1024, box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1),
                ints(512), "isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1)), moov);
    }

    /**
     * Writes an M4A of one AAC track; its moov ends with a udta box holding the given boxes, for
     * example {@link #meta} with {@link #tag} items.
     */
    public static File audio(File file, int durationMs, byte[]... userData) throws IOException {
        // Creation times are 0, and the next track id is 2, after the single sound track.
        final byte[] moov = box("moov", movieHeader(0, durationMs, 2),
                track(1, 0, durationMs, 0, 0, "soun", box("smhd", ints(0, 0)), soundEntry()),
                box("udta", userData));
        return write(file, 1024, box("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1), ints(0),
                "M4A mp42isom".getBytes(StandardCharsets.ISO_8859_1)), moov);
    }

    /**
     * An iTunes metadata box whose ilst holds the items.
     */
    public static byte[] meta(byte[]... items) {
        // meta is a full box, so ints(0) gives its version and flags before the mdir handler and
        // the ilst.
        return box("meta", ints(0), handler("mdir", 0x6170706C), box("ilst", items));
    }

    /**
     * An ilst item such as "\u00A9nam" with one data box; dataType 1 is UTF-8 text, 0 binary (e.g.
     * trkn), 13 JPEG and 14 PNG.
     */
    public static byte[] tag(String type, int dataType, byte[] value) {
        // The data box starts with the type and a zero field, then the raw value bytes.
        return box(type, box("data", ints(dataType, 0), value));
    }

    private static File write(File file, int minSize, byte[]... boxes) throws IOException {
        file.getParentFile().mkdirs();
        // Starting at 8 counts the mdat's own header: boxes of 900 bytes with minSize 1024 get 116
        // bytes of padding, a 124-byte mdat and a 1024-byte file; boxes over the minimum get an
        // empty mdat.
        int size = 8;
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            for (byte[] box : boxes) {
                out.write(box);
                size += box.length;
            }
            out.write(box("mdat", new byte[Math.max(0, minSize - size)]));
        }
        return file;
    }

    private static byte[] movieHeader(int time, int durationMs, int nextTrack) {
        // Timescale 1000 with durationMs makes the duration count in milliseconds; the 24 zero
        // bytes fill the fields between the matrix and the next track id.
        return box("mvhd", ints(0, time, time, 1000, durationMs, 0x10000, 0x1000000, 0, 0),
                ints(MATRIX), new byte[24], ints(nextTrack));
    }

    private static byte[] handler(String type, int manufacturer) {
        // The single trailing zero byte gives the handler an empty, null-terminated name.
        return box("hdlr", ints(0, 0), type.getBytes(StandardCharsets.ISO_8859_1),
                ints(manufacturer, 0, 0), new byte[1]);
    }

    private static byte[] soundEntry() {
        return box("mp4a", ints(0, 1, 0, 0, 2 << 16 | 16, 0, 44100 << 16));
    }

    private static byte[] track(int id, int time, int durationMs, int width, int height, String kind,
            byte[] mediaHeader, byte[] sampleEntry) {
        // tkhd carries flags 3, the track id, and the size shifted into 16.16 fixed-point fields;
        // sound tracks, passed width 0, get a different last header value than video.
        return box("trak",
                box("tkhd", ints(3, time, time, id, 0, durationMs, 0, 0, 0, width == 0 ? 0x1000000 : 0),
                        ints(MATRIX), ints(width << 16, height << 16)),
                box("mdia", box("mdhd", ints(0, time, time, 1000, durationMs, 0x55C40000)),
                        handler(kind, 0),
                        box("minf", mediaHeader, box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                                box("stbl", box("stsd", ints(0, 1), sampleEntry), box("stts", ints(0, 0)),
                                        box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)),
                                        box("stco", ints(0, 0))))));
    }
}
