/*
 * Finds the TIFF data inside JPEGs and several camera RAW layouts and returns their image file
 * directories as Ifd objects. Each public method opens a FileSource, or uses the given source, and
 * finds a TIFF header at the file start, after a JPEG's APP1 Exif marker, or inside a maker note.
 * readTiff or readIfd then reads directories while the source's buffer holds the byte order that
 * readHeader or setByteOrder chose. The helpers share that buffer's position and order, so each
 * one seeks before reading. max, the file size clamped to int, is handed to every Ifd.read.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the TIFF structure of a JPEG's Exif block or of a RAW file and reads its directories with
 * Ifd. Each Ifd's offset is the file position of the TIFF header its values are relative to.
 */
public class ExifReader {
    /**
     * The buffer size for every FileSource opened here.
     */
    private static final int BLOCK_SIZE = 4096;
    /**
     * An Exif APP1 payload begins with these six bytes, and the TIFF header follows directly after
     * them.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    private static final byte[] NIKON = {'N', 'i', 'k', 'o', 'n', 0};
    private static final byte[] OLYMPUS = {'O', 'L', 'Y', 'M', 'P', 'U', 'S', 0};
    private static final byte[] PANASONIC = {'P', 'a', 'n', 'a', 's', 'o', 'n', 'i', 'c', 0};
    private static final byte[] PENTAX = {'P', 'E', 'N', 'T', 'A', 'X', ' ', 0};
    private static final byte[] PENTAX_AOC = {'A', 'O', 'C', 0};
    /**
     * The CameraSettings directory of an Olympus maker note.
     */
    private static final Short OLYMPUS_CAMERA_SETTINGS = (short) 0x2020;
    /**
     * The JpgFromRaw block of a RW2 file.
     */
    private static final Short JPG_FROM_RAW = (short) 0x2E;
    /**
     * Position of the embedded JPEG's offset and length in a RAF header.
     */
    private static final int RAF_JPEG_POSITION = 84;

    /**
     * @return IFD0 and IFD1 of the JPEG's Exif block, or null without one
     */
    public List<Ifd> parse(final CopyableSource source) throws IOException {
        // start 0 requires the JPEG start marker at the source's first byte.
        return readJpeg(source, 0);
    }

    /**
     * @return IFD0 and IFD1 of the JPEG file's Exif block, or null without one
     */
    public List<Ifd> parse(final FileEntry file) throws IOException {
        // The source is closed in finally, even when readJpeg throws for data that is not a JPEG.
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            return readJpeg(source, 0);
        } finally {
            source.close();
        }
    }

    /**
     * @param start file position of a JPEG inside the source
     * @return IFD0 and IFD1 of that JPEG's Exif block, or null without one
     */
    public List<Ifd> read(final FileSource source, final int start) throws IOException {
        return readJpeg(source, start);
    }

    /**
     * @return up to count directories of a TIFF based RAW file, chained by their next offsets
     */
    public List<Ifd> readIfds(final FileEntry file, final int count) throws IOException {
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            // count must be at least 1, because readTiff throws when it reads no directory.
            return readTiff(source, 0, count, getMax(source));
        } finally {
            source.close();
        }
    }

    /**
     * @return IFD0 with its SubIFDs, then the Pentax maker note when there is one
     */
    public List<Ifd> readDngIfds(final FileEntry file) throws IOException {
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            final List<Ifd> ifds = readTiff(source, 0, 1, getMax(source));
            // readTiff throws rather than return an empty list, so index 0 always exists.
            final Ifd main = ifds.get(0);
            // The newer Pentax maker note has offsets from its own start, the older from the file's
            // TIFF header.
            Ifd makerNote = readMakerNote(source, main, PENTAX, 2, false);
            if (makerNote == null) {
                // The AOC form is tried only when the PENTAX signature does not match.
                makerNote = readMakerNote(source, main, PENTAX_AOC, 2, true);
            }
            if (makerNote != null) {
                ifds.add(makerNote);
            }
            return ifds;
        } finally {
            source.close();
        }
    }

    /**
     * @return IFD0 with its SubIFDs, the Nikon maker note and the Nikon preview directory (0x201
     * and 0x202 give the preview JPEG)
     */
    public List<Ifd> readNefIfds(final FileEntry file) throws IOException {
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            final int max = getMax(source);
            final List<Ifd> ifds = readTiff(source, 0, 1, max);
            // Read as an undefined value, so note.offset is a file position.
            final Ifd.UndefinedValue note = ifds.get(0).getUndefined(TiffTags.MAKER_NOTE);
            // The Nikon maker note holds a TIFF header of its own after "Nikon\0" and a version.
            if (note != null && matches(source, note.offset, NIKON)) {
                // base skips the 6 bytes of "Nikon\0" plus 4 more, landing on the inner TIFF
                // header.
                final int base = note.offset + 10;
                // Offsets in the note count from base, and readHeader has already switched the
                // buffer to the note's own byte order.
                final Ifd makerNote = readIfd(source, base, base + readHeader(source, base), max);
                ifds.add(makerNote);
                // The preview pointer is added to makerNote's offset, which is base.
                final Ifd preview = readSubIfd(source, makerNote, TiffTags.NIKON_PREVIEW_IFD, max);
                if (preview != null) {
                    ifds.add(preview);
                }
            }
            return ifds;
        } finally {
            source.close();
        }
    }

    /**
     * @return IFD0, whose next directory is the Olympus maker note, then the maker note's
     * CameraSettings (0x101 and 0x102 give the preview JPEG)
     */
    public List<Ifd> readOrfIfds(final FileEntry file) throws IOException {
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            final int max = getMax(source);
            final List<Ifd> ifds = readTiff(source, 0, 1, max);
            // "OLYMPUS\0", the byte order and a version precede the directory, and its offsets
            // are from the maker note's start.
            final Ifd makerNote = readMakerNote(source, ifds.get(0), OLYMPUS, 4, false);
            if (makerNote != null) {
                // 0x2020 may hold the settings inline as an undefined block or as a pointer;
                // readSubIfd accepts either.
                final Ifd settings = readSubIfd(source, makerNote, OLYMPUS_CAMERA_SETTINGS, max);
                if (settings != null) {
                    ifds.add(settings);
                }
            }
            return ifds;
        } finally {
            source.close();
        }
    }

    /**
     * @return IFD0 and IFD1 of the JPEG inside the RAF. IFD0 also gets that JPEG's file range as
     * its JPEG_INTERCHANGE and JPEG_INTERCHANGE_LENGTH.
     */
    public List<Ifd> readRafIfds(final FileEntry file) throws IOException {
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            final ByteBuffer buffer = source.getBuffer();
            // RAF header fields are big endian, whatever order the embedded JPEG uses.
            buffer.order(ByteOrder.BIG_ENDIAN);
            if (!source.seek(RAF_JPEG_POSITION) || !source.ensureAvailable(8)) {
                throw new IOException("Not RAF File");
            }
            final int jpegOffset = buffer.getInt();
            final int jpegLength = buffer.getInt();
            // readJpeg seeks for itself, so the position left by the two reads does not matter.
            final List<Ifd> ifds = readJpeg(source, jpegOffset);
            // null means image data or the end of the file came before any Exif block.
            if (ifds == null) {
                throw new IOException("No Exif in RAF File");
            }
            final Ifd main = ifds.get(0);
            // Stored after reading, so callers find the embedded JPEG's full file range on IFD0.
            main.put(TiffTags.JPEG_INTERCHANGE, jpegOffset);
            main.put(TiffTags.JPEG_INTERCHANGE_LENGTH, jpegLength);
            return ifds;
        } finally {
            source.close();
        }
    }

    /**
     * @param readMakerNote also read the Panasonic maker note of the embedded JPEG as the next
     *                      directory of its IFD0
     * @return IFD0 (0x2E is the embedded JPEG), then IFD0 and IFD1 of the embedded JPEG
     */
    public List<Ifd> readRw2Ifds(final FileEntry file, final boolean readMakerNote) throws IOException {
        final FileSource source = new FileSource(file, BLOCK_SIZE);
        try {
            final List<Ifd> ifds = readTiff(source, 0, 1, getMax(source));
            // 0x2E holds the JPEG as an undefined block, so its offset is the file position of the
            // JPEG start marker.
            final Ifd.UndefinedValue jpeg = ifds.get(0).getUndefined(JPG_FROM_RAW);
            if (jpeg != null) {
                final List<Ifd> embedded = readJpeg(source, jpeg.offset);
                if (embedded != null) {
                    ifds.addAll(embedded);
                    if (readMakerNote) {
                        // "Panasonic\0\0\0" precedes the directory, and its offsets are from the
                        // JPEG's TIFF header.
                        readMakerNote(source, embedded.get(0), PANASONIC, 2, true);
                    }
                }
            }
            return ifds;
        } finally {
            source.close();
        }
    }

    private static int getMax(final Source source) {
        // Clamps large sources to the int range; for example, a 3 GB file gives 2147483647.
        return (int) Math.min(source.size(), Integer.MAX_VALUE);
    }

    /**
     * Walks the JPEG segments from start to the APP1 Exif block and reads IFD0 and IFD1 from it.
     *
     * @return null when the image data starts before an Exif block
     */
    private static List<Ifd> readJpeg(final CopyableSource source, final int start) throws IOException {
        final ByteBuffer buffer = source.getBuffer();
        buffer.order(ByteOrder.BIG_ENDIAN);
        // Anything other than the JPEG start-of-image marker at start throws the shared
        // NOT_JPEG_EXCEPTION.
        if (!source.seek(start) || !source.ensureAvailable(2) || buffer.getShort() != (short) 0xFFD8) {
            throw TiffTags.NOT_JPEG_EXCEPTION;
        }
        // Segments follow SOI back to back, each a 2-byte marker and then a 2-byte length that
        // counts itself but not the marker.
        int position = start + 2;
        while (source.seek(position) && source.ensureAvailable(4)) {
            final int marker = buffer.getShort() & 0xFFFF;
            final int length = buffer.getShort() & 0xFFFF;
            // SOS starts the image data and EOI ends the file.
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9 || length < 2) {
                break;
            }
            // Now points at the next segment; for example, an APP0 of length 16 at 2 moves it to 2
            // + 2 + 16 = 20.
            position += 2 + length;
            // After the two shorts, source.position() is the segment payload; matches then leaves
            // the source just past "Exif\0\0".
            if (marker == 0xFFE1 && matches(source, (int) source.position(), EXIF_HEADER)) {
                // Starts the TIFF header right after the Exif bytes, asks for IFD0 and IFD1, and
                // passes the segment's end as max.
                return readTiff(source, (int) source.position(), 2, position);
            }
        }
        return null;
    }

    /**
     * Reads up to count directories chained from the TIFF header at tiffOffset.
     */
    private static List<Ifd> readTiff(final CopyableSource source, final int tiffOffset, final int count, final int max) throws IOException {
        // next, like every offset in the chain, counts from tiffOffset.
        final List<Ifd> ifds = new ArrayList<>(count);
        int next = readHeader(source, tiffOffset);
        // A next offset of 0 ends the chain, and so does a negative value read from corrupt data.
        while (next > 0 && ifds.size() < count) {
            final Ifd ifd = readIfd(source, tiffOffset, tiffOffset + next, max);
            ifds.add(ifd);
            next = ifd.nextOffset;
        }
        if (ifds.isEmpty()) {
            throw new IOException("No IFD");
        }
        return ifds;
    }

    /**
     * Sets the byte order of the TIFF header at tiffOffset.
     *
     * @return the offset of its first directory
     */
    private static int readHeader(final CopyableSource source, final int tiffOffset) throws IOException {
        final ByteBuffer buffer = source.getBuffer();
        // Eight bytes: the byte-order mark, the magic and the first directory offset. The order is
        // set before the next two reads so that they use it.
        if (!source.seek(tiffOffset) || !source.ensureAvailable(8) || !setByteOrder(buffer, buffer.getShort())) {
            throw new IOException("Not TIFF Data");
        }
        // 42, or the RAW format's own mark
        buffer.getShort();
        return buffer.getInt();
    }

    /**
     * @param mark "II" for little endian or "MM" for big endian
     * @return false, leaving the order, for any other mark
     */
    private static boolean setByteOrder(final ByteBuffer buffer, final short mark) {
        // 0x4949 is "II" read as a short, and it has the same value in either byte order because
        // both bytes match; the same holds for 0x4D4D.
        if (mark == 0x4949) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else if (mark == 0x4D4D) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            return false;
        }
        return true;
    }

    /**
     * offset is the base for the directory's own offsets, and position is where its entry count
     * starts.
     */
    private static Ifd readIfd(final CopyableSource source, final int offset, final int position, final int max) throws IOException {
        if (!source.seek(position) || !source.ensureAvailable(2)) {
            throw new IOException("IFD out of range: " + position);
        }
        final Ifd ifd = new Ifd(offset);
        ifd.read(source, max);
        return ifd;
    }

    /**
     * Reads the directory that tag of parent points to, or holds as an undefined block. Its offsets
     * are from the same position as parent's.
     */
    private static Ifd readSubIfd(final CopyableSource source, final Ifd parent, final Short tag, final int max) throws IOException {
        final int position;
        final Ifd.UndefinedValue block = parent.getUndefined(tag);
        // An undefined block holds the directory inline, so its offset is already a file position.
        if (block != null) {
            position = block.offset;
        } else {
            final Number pointer = parent.getNumber(tag);
            if (pointer == null) {
                return null;
            }
            // A numeric pointer counts from parent's base; for example, parent.offset 12 and
            // pointer 0x2000 give 0x200C.
            position = parent.offset + pointer.intValue();
        }
        return readIfd(source, parent.offset, position, max);
    }

    /**
     * Reads the maker note of ifd when it starts with signature. The two bytes after the signature
     * set the byte order when they are "II" or "MM"; the directory starts skip bytes after the
     * signature.
     *
     * @return the maker note, which is also ifd's next directory, or null
     */
    private static Ifd readMakerNote(final CopyableSource source, final Ifd ifd, final byte[] signature, final int skip, final boolean keepOffset) throws IOException {
        final Ifd.UndefinedValue note = ifd.getUndefined(TiffTags.MAKER_NOTE);
        // A note shorter than its signature plus skip bytes cannot hold the byte-order mark and
        // the directory start.
        if (note == null || note.length < signature.length + skip || !matches(source, note.offset, signature)) {
            return null;
        }
        final ByteBuffer buffer = source.getBuffer();
        // matches left the source just past the signature, so these two bytes are the candidate
        // mark; any other value keeps the TIFF header's order.
        if (source.ensureAvailable(2)) {
            setByteOrder(buffer, buffer.getShort());
        }
        return ifd.readNextMatching(source, keepOffset, signature, skip);
    }

    /**
     * Leaves the source after the bytes compared.
     */
    private static boolean matches(final CopyableSource source, final int position, final byte[] signature) throws IOException {
        // Also false when the position cannot be reached or fewer bytes remain than the signature
        // needs.
        boolean matches = false;
        if (source.seek(position) && source.ensureAvailable(signature.length)) {
            final byte[] bytes = new byte[signature.length];
            // This relative get advances the buffer past the compared bytes.
            source.getBuffer().get(bytes);
            matches = Arrays.equals(bytes, signature);
        }
        return matches;
    }
}
