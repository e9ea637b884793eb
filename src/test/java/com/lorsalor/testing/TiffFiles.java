/*
 * Lays out TIFF directories as a tree of Dir objects and writes them depth-first into one buffer.
 * writeDir reserves a directory's entry table, then writes child directories, blobs and long
 * values after it. It fills each 12-byte row with tag, type, count and either the inline value or
 * an offset. Offsets are buffer positions, so they count from the start of the head passed to
 * write.
 */
package com.lorsalor.testing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes TIFF structures for tests: directories with their values, pointed-to directories, blobs
 * such as previews and thumbnails, the TIFF files RAW formats build on and JPEG Exif blocks.
 */
public final class TiffFiles {
    /**
     * TIFF field type codes, written into each entry row and used to pick the unit size for its
     * count.
     */
    public static final int ASCII = 2;
    public static final int SHORT = 3;
    public static final int LONG = 4;
    public static final int RATIONAL = 5;
    public static final int UNDEFINED = 7;

    private TiffFiles() {
    }

    /**
     * One image file directory; its entries are written in tag order.
     */
    public static final class Dir {
        /**
         * Maps tag to {type, value}; the TreeMap keeps tags ascending, and a second put for a tag
         * replaces the first.
         */
        private final TreeMap<Integer, Object[]> entries = new TreeMap<>();
        private Dir next;

        public Dir shorts(int tag, int... values) {
            return put(tag, SHORT, values);
        }

        public Dir longs(int tag, int... values) {
            return put(tag, LONG, values);
        }

        public Dir rational(int tag, int numerator, int denominator) {
            return put(tag, RATIONAL, new int[]{numerator, denominator});
        }

        public Dir ascii(int tag, String text) {
            // A NUL is appended, so the count includes the terminator: "ab" gives count 3.
            return put(tag, ASCII, (text + '\0').getBytes(StandardCharsets.ISO_8859_1));
        }

        public Dir undefined(int tag, byte[] data) {
            return put(tag, UNDEFINED, data);
        }

        /**
         * LONG offsets of directories written after this one, e.g. the Exif pointer 0x8769 or the
         * SubIFDs 0x14A.
         */
        public Dir dirs(int tag, Dir... dirs) {
            return put(tag, LONG, dirs);
        }

        /**
         * Writes data into the file, with its offset under offsetTag and its length under
         * lengthTag.
         */
        public Dir blob(int offsetTag, int lengthTag, byte[] data) {
            // Wrapping the bytes in byte[][] lets writeDir tell a blob, whose offset it must
            // write, from plain UNDEFINED bytes.
            put(offsetTag, LONG, new byte[][]{data});
            return longs(lengthTag, data.length);
        }

        public Dir next(Dir dir) {
            next = dir;
            return this;
        }

        private Dir put(int tag, int type, Object value) {
            entries.put(tag, new Object[]{type, value});
            return this;
        }
    }

    /**
     * A TIFF file: "II" or "MM", the given mark (42 in plain TIFF) and first at offset 8.
     */
    public static byte[] tiff(ByteOrder order, int mark, Dir first) {
        final byte byteOrder = (byte) (order == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M');
        // The first directory offset is 8, right after this header, which is where writeDir
        // starts, since 8 is already even.
        return write(order, ByteBuffer.allocate(8).order(order).put(byteOrder).put(byteOrder)
                .putShort((short) mark).putInt(8).array(), first);
    }

    /**
     * Writes head, then first and all it points to; every offset counts from the start of head.
     */
    public static byte[] write(ByteOrder order, byte[] head, Dir first) {
        // Everything written must fit in 1 MiB, or put throws BufferOverflowException; the result
        // is trimmed to the bytes used.
        final ByteBuffer out = ByteBuffer.allocate(1 << 20).order(order);
        out.put(head);
        writeDir(out, first);
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * A JPEG with an Exif APP1 block holding tiff right after its start of image.
     */
    public static byte[] exifJpeg(byte[] jpeg, byte[] tiff) {
        // The APP1 length counts its own two bytes, the six of Exif\0\0 and the TIFF, so the TIFF
        // must stay under 65528 bytes to fit the 16-bit field; the 10 extra bytes hold marker,
        // length and Exif\0\0.
        return ByteBuffer.allocate(jpeg.length + 10 + tiff.length).put(jpeg, 0, 2)
                .putShort((short) 0xFFE1).putShort((short) (8 + tiff.length))
                .put("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1)).put(tiff)
                .put(jpeg, 2, jpeg.length - 2).array();
    }

    private static int writeDir(ByteBuffer out, Dir dir) {
        align(out);
        final int start = out.position();
        out.putShort((short) dir.entries.size());
        int row = out.position();
        // Skips the entry rows plus the 4-byte next-directory offset; those stay zero until
        // filled, so a Dir without next ends the chain.
        out.position(row + 12 * dir.entries.size() + 4);
        for (Map.Entry<Integer, Object[]> entry : dir.entries.entrySet()) {
            final int type = (Integer) entry.getValue()[0];
            Object value = entry.getValue()[1];
            if (value instanceof Dir[]) {
                final Dir[] dirs = (Dir[]) value;
                final int[] offsets = new int[dirs.length];
                for (int i = 0; i < dirs.length; i++) {
                    // Child directories are written before this row is filled, so their start
                    // offsets are known.
                    offsets[i] = writeDir(out, dirs[i]);
                }
                value = offsets;
            } else if (value instanceof byte[][]) {
                align(out);
                value = new int[]{out.position()};
                out.put(((byte[][]) entry.getValue()[1])[0]);
            }
            final byte[] data = encode(out.order(), type, value);
            // Count is bytes over unit size: one RATIONAL of 8 bytes counts 1, two SHORTs in 4
            // bytes count 2, and ASCII and UNDEFINED count bytes.
            final int size = type == SHORT ? 2 : type == LONG ? 4 : type == RATIONAL ? 8 : 1;
            out.putShort(row, (short) (int) entry.getKey()).putShort(row + 2, (short) type)
                    .putInt(row + 4, data.length / size);
            // Up to 4 bytes sit left-justified in the row's value field, as a single SHORT
            // orientation does; larger values go to an even offset after the data written so far.
            if (data.length <= 4) {
                for (int i = 0; i < data.length; i++) {
                    out.put(row + 8 + i, data[i]);
                }
            } else {
                align(out);
                out.putInt(row + 8, out.position());
                out.put(data);
            }
            row += 12;
        }
        if (dir.next != null) {
            out.putInt(row, writeDir(out, dir.next));
        }
        return start;
    }

    private static byte[] encode(ByteOrder order, int type, Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        final int[] values = (int[]) value;
        // Room is 4 bytes per value; SHORTs use only 2, and copyOf trims the rest.
        final ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(order);
        for (int v : values) {
            if (type == SHORT) {
                buffer.putShort((short) v);
            } else {
                buffer.putInt(v);
            }
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static void align(ByteBuffer out) {
        // Pads to an even offset, since TIFF directories and values start on word boundaries.
        if ((out.position() & 1) != 0) {
            out.put((byte) 0);
        }
    }
}
