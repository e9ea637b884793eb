/*
 * Reads an ID3v2 tag at the start of a file and copies its title, artist, album, duration, track
 * number and cover art into a Track. readTags checks the tag header, picks a version-specific
 * FrameReader for 2.2, 2.3 or 2.4, skips any extended header, then walks the frames until the tag
 * size is passed or a zero frame id is met. Frame headers and bodies are read from the one buffer
 * shared through the BufferedChannelSource. After each frame the loop seeks to the body start plus
 * the frame size, so a handler need not consume the whole body. Text goes through readText and
 * decodeString, and pictures go to TrackInfo.updateCoverArt as byte ranges.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.source.RangeSource;
import com.lorsalor.util.DebugLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Level;

public class Id3Scanner {

    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    public static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    /**
     * Indexed by the ID3 text-encoding byte 0 to 3; slot 0 is filled up front and the rest are
     * filled on first use by getCharset from ENCODING_NAMES at the same index.
     */
    private static final Charset[] charsetCache = {ISO_8859_1, null, null, null};
    private static final String[] ENCODING_NAMES = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
    private static final int[] TERMINATOR_SIZES = {1, 2, 2, 1};
    private static final int TAG_HEADER_SIZE = 10;
    private static final int FRAME_HEADER_SIZE = 10;

    private static final byte[] PIC_FORMAT_PNG = new byte[]{'P', 'N', 'G'};
    private static final byte[] PIC_FORMAT_JPG = new byte[]{'J', 'P', 'G'};

    private static int readUInt24(ByteBuffer byteBuffer) {
        // Reads three big-endian bytes and advances the position by 3, e.g. 0x49 0x44 0x33 gives
        // 0x4944 << 8 | 0x33 = 0x494433.
        return (byteBuffer.getShort() & 0xFFFF) << 8 | (byteBuffer.get() & 0xFF);
    }

    /**
     * Scans the MP3 tags of a file to fill out a track object.
     * @param trackFile the MP3 file
     * @param track the track to fill
     * @throws IOException if the file can not be read
     */
    public static void readTags(FileEntry trackFile, Track track) throws IOException {
        BufferedChannelSource source = null;
        try {
            source = new FileSource(trackFile, 512);

            source.seek(0);
            if (!source.ensureAvailable(8)) {
                return;
            }
            //TODO Check for a trailer : should be something like TAG at length - 128
            //Read Identifier
            ByteBuffer byteBuffer = source.getBuffer();
            // The first three bytes must be the ASCII "ID3" marker, or the track is left
            // untouched.
            if (readUInt24(byteBuffer) != 0x494433) {
                return;
            }
            //Check the version. Versions 2.2, 2.3 and 2.4 are supported
            short id3Version = byteBuffer.getShort();
            // The short holds the major version then the revision byte, so a nonzero revision is
            // rejected along with other majors.
            if (id3Version != 0x0300 && id3Version != 0x0200 && id3Version != 0x0400) {
                return;
            }
            //header flags
            byte flags = byteBuffer.get();
            // The header size is syncsafe, so it is converted to a plain count before comparing it
            // with source positions.
            long tagSize = decodeSyncsafe(byteBuffer.getInt());
            if ((flags & 0x10) == 0x10) {
                //Footer present
                tagSize -= TAG_HEADER_SIZE;
            }

            // Frame header layouts differ by version: 2.2 uses 3-byte ids and sizes, 2.3 a plain
            // 4-byte size, and 2.4 a syncsafe size.
            FrameReader reader;
            if (id3Version == 0x0400) {
                reader = new Id3v24Reader();
            } else if (id3Version == 0x0300) {
                reader = new Id3v23Reader();
            } else if (id3Version == 0x0200) {
                reader = new Id3v22Reader();
            } else {
                return;
            }

            if ((flags & 0x40) == 0x40) {
                //Skip the extended header.
                int extendedHeaderSize = reader.readExtendedHeaderSize(byteBuffer);
                // Each reader returns a size that counts the 4-byte size field just read, so 4 is
                // taken off the current position plus size. The 2.2 reader returns 0, which the
                // next check treats as an error.
                int extendedHeaderEnd = byteBuffer.position() + extendedHeaderSize - 4;

                // The skip is done inside the buffer only, so an extended header reaching past the
                // buffered bytes ends the scan.
                if (extendedHeaderSize <= 0 || extendedHeaderEnd >= byteBuffer.limit()) {
                    DebugLog.logMessages(Level.FINE, "Mp3ID3TagScanner: Extend Header error", trackFile.getCanonicalPath());
                    return;
                }

                ((Buffer) byteBuffer).position(extendedHeaderEnd);
            }
            //Type of the picture stored so far
            byte highestThumbnailValue = 0;
            //Read in the frames
            while (source.position() < tagSize && source.ensureAvailable(FRAME_HEADER_SIZE)) {
                // Advances the buffer past the header: 10 bytes for 2.3 and 2.4, 6 for 2.2.
                FrameHeader header = reader.readFrameHeader(byteBuffer);
                // A 2.3 size with the top bit set arrives negative and ends the scan.
                if (header.size < 0) {
                    DebugLog.logMessages(Level.FINE, "Mp3ID3TagScanner: Frame header len", trackFile.getCanonicalPath());
                    return;
                }
                // Body start, used for the seek to the next frame and equal to dataStart in the
                // picture case.
                long frameIndex = source.position();
                //Data is started immediately after frame header
                switch (header.id) {
                    // Only PRIV frames of exactly 34 bytes are examined; after the COLLECTION_ID
                    // match one byte is skipped and the buffer, positioned at the remaining bytes,
                    // goes to AlbumArtFiles.writeAlbumArt.
                    case 0x50524956:
                        //PRIV
                        if (header.size == 34 && source.ensureAvailable(header.size)) {
                            byte[] sybtes = new byte[AlbumArtFiles.COLLECTION_ID.length];
                            byteBuffer.get(sybtes);
                            if (Arrays.equals(sybtes, AlbumArtFiles.COLLECTION_ID)) {
                                byteBuffer.get();
                                AlbumArtFiles.writeAlbumArt(track, trackFile, byteBuffer);
                            }
                        }
                        break;
                    case 0:
                        //0-Bytes indicate the end of data
                        //This code prevent reading the whole file when there is no data.
                        return;
                    // Each case pairs a 2.2 id, read as a 24-bit value with a zero top byte, with
                    // the matching four-byte 2.3/2.4 id.
                    case 0x00545432:
                    case 0x54495432:
                        //TIT2 is Title
                        track.setTitle(reader.readText(source, header.size));
                        break;
                    case 0x00545031:
                    case 0x00545032:
                    case 0x54504531:
                    case 0x54504532:
                        //TPE1 is Artist, TPE2 is Album Artist; the first one found is kept
                        if (track.getArtist() == null) {
                            track.setArtist(reader.readText(source, header.size));
                        }
                        break;
                    case 0x0054414c:
                    case 0x54414c42:
                        //TALB=Album/Show
                        track.setAlbum(reader.readText(source, header.size));
                        break;
                    case 0x00544c45:
                    case 0x544c454e:
                        //TLEN=duration in milliseconds
                        String durationStr = reader.readText(source, header.size);
                        // readText returns null when the body is not fully buffered or its
                        // encoding byte is not 0 to 3.
                        if (durationStr != null) {
                            try {
                                // A non-numeric value leaves the duration unchanged.
                                track.setDurationMs(Integer.parseInt(durationStr.trim()));
                            } catch (NumberFormatException ex) {
                                //Ignore
                            }
                        }
                        break;
                    case 0x0054524b:
                    case 0x5452434b:
                        //TRCK=Track position
                        track.parseTrackNumber(reader.readText(source, header.size));
                        break;
                    case 0x00504943:
                    case 0x41504943:
                        //PIC / APIC
                        if (source.ensureAvailable(48)) {
                            int dataStart = (int) source.position();
                            //Text encoding
                            byteBuffer.get();
                            int type;
                            if (header.id == 0x00504943) {
                                //PIC: three character image format
                                byte[] sybtes = new byte[3];
                                byteBuffer.get(sybtes);
                                if (Arrays.equals(sybtes, PIC_FORMAT_JPG)) {
                                    type = 1;
                                } else if (Arrays.equals(sybtes, PIC_FORMAT_PNG)) {
                                    type = 2;
                                } else {
                                    type = 0;
                                }
                            } else {
                                //APIC: Mime Type
                                //- Eg: "image/jpg" or "image/png"
                                StringBuilder mimeType = new StringBuilder("image/jpeg".length());
                                // Collects ASCII bytes up to the zero terminator. A mime type
                                // longer than 42 characters returns from readTags, so no later
                                // frames are read.
                                for (;;) {
                                    byte byteValue = byteBuffer.get();
                                    if (mimeType.length() > 42) {
                                        //Give up scanning.
                                        return;
                                    }
                                    //Terminator - end of mime
                                    if (byteValue == 0) {
                                        break;
                                    }
                                    mimeType.append((char) byteValue);
                                }
                                // Matching is by suffix of the lower-cased text: "image/jpeg" and
                                // "image/jpg" give 1, "image/png" gives 2, anything else 0.
                                String mime = mimeType.toString().toLowerCase();
                                if (mime.endsWith("jpeg") || mime.endsWith("jpg")) {
                                    type = 1;
                                } else if (mime.endsWith("png")) {
                                    type = 2;
                                } else {
                                    type = 0;
                                }
                            }
                            //Picture type
                            byte value = byteBuffer.get();
                            //description terminated with 0
                            while (byteBuffer.get() != 0 && source.ensureAvailable(1)) {
                                //Keep looking
                            }
                            // Until a type 3 picture is stored, any later picture that
                            // updateCoverArt accepts replaces the stored one, whatever its type
                            // byte.
                            if (highestThumbnailValue != 3) {
                                //Once a front cover (type 3) has been stored, later pictures are ignored
                                int imageStart = (int) source.position();
                                // Equals header.size minus the bytes already read from the body
                                // (encoding, format or mime, picture type, description). Example:
                                // body at 500, image at 520, frame size 1000 gives 980 image bytes
                                // starting at 520.
                                int size = dataStart + (header.size - imageStart);
                                // highestThumbnailValue changes only when updateCoverArt accepts the
                                // range, and then takes that picture's type byte. The type 1 marks
                                // JPEG, 2 marks PNG and 0 anything else.
                                if (size > 0 && TrackInfo.updateCoverArt(track, new RangeSource(imageStart, size, (byte) type))) {
                                    //Save new level
                                    highestThumbnailValue = value;
                                }
                            }
                        }
                        break;
                }
                //Move to next frame
                source.seek(frameIndex + header.size);
            }
        } finally {
            // Closes the source on every path, including the early returns inside the loop.
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Holds one decoded frame header. id packs the frame id bytes big-endian into an int; the 2.2
     * reader leaves its top byte zero and sets flags to 0.
     */
    private static class FrameHeader {

        private final int id;
        private final int size;
        private final short flags;

        private FrameHeader(int id, int size, short flags) {
            this.id = id;
            this.size = size;
            this.flags = flags;
        }

        @Override
        public String toString() {
            // Turns the packed id back into characters; a 2.2 id starts with a zero byte.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt(id);
            return new String(bb.array());
        }
    }

    /**
     * Gives the version-specific header parsing as abstract methods, plus text decoding shared by
     * all versions.
     */
    private abstract static class FrameReader {

        protected abstract FrameHeader readFrameHeader(ByteBuffer byteBuffer);

        protected abstract int readExtendedHeaderSize(ByteBuffer byteBuffer);

        /*
         * Read a text frame
         */
        protected String readText(BufferedChannelSource source, int frameSize) throws IOException {
            // Stays null when the whole body is not buffered or the encoding byte is outside 0 to
            // 3; negative byte values fail the second check.
            String text = null;
            if (source.ensureAvailable(frameSize)) {
                ByteBuffer byteBuffer = source.getBuffer();
                //Text encoding
                byte encoding = byteBuffer.get();
                if (encoding < charsetCache.length && encoding >= 0) {
                    // Decoding reads the backing array directly and leaves the buffer position
                    // after the encoding byte; the main loop's seek then moves to the next frame.
                    byte[] array = byteBuffer.array();
                    int start = byteBuffer.position();
                    Charset charset = getCharset(array, start, encoding);
                    // The length is frameSize - 1 because the encoding byte is part of the frame
                    // size.
                    text = decodeString(array, start, frameSize - 1, charset);
                }
            }
            return text;
        }

        /**
         * For encoding 1 it checks whether bytes 1, 3 and 5 of the text are equal. Example:
         * "A\0B\0C\0" without a byte order mark has zeros at 1, 3 and 5, and the first byte ANDed
         * with 0 is not 0xFE, so UTF-16LE is chosen. FF FE 41 00 has FE at 1 but 00 at 3, so the
         * generic UTF-16 charset is kept and reads the mark.
         */
        protected Charset getCharset(byte[] data, int offset, byte encoding) {
            Charset charset = Id3Scanner.getCharset(encoding);
            if (encoding == 1) {
                //UTF-16 Use byte order markers
                //Little Endian: FF FE 00 00 - UTF-32
                //Little Endian: FF FE - UTF-16
                //Big Endian: FE FF
                if (offset + 5 < data.length) {
                    // The bounds check above guarantees offset + 5 is inside the array.
                    byte firstByte = data[offset + 1];
                    if (firstByte == data[offset + 3] && (firstByte & data[offset]) != (byte) 0xFE) {
                        //Check for every other character is the same UTF-16LE
                        if (firstByte == data[offset + 5]) {
                            //unicode LE
                            charset = Charset.forName("UTF-16LE");
                        }
                    }
                }
            }
            return charset;
        }
    }

    /**
     * Reads 2.4 headers, whose frame and extended header sizes are syncsafe. Its getCharset maps
     * the encoding byte straight to the cached charset without the byte-pattern check.
     */
    private static class Id3v24Reader extends FrameReader {

        @Override
        public FrameHeader readFrameHeader(ByteBuffer byteBuffer) {
            int tag = byteBuffer.getInt();
            int frameSize = Id3Scanner.decodeSyncsafe(byteBuffer.getInt());
            return new FrameHeader(tag, frameSize, byteBuffer.getShort());
        }

        @Override
        public int readExtendedHeaderSize(ByteBuffer byteBuffer) {
            //syncsafe
            return Id3Scanner.decodeSyncsafe(byteBuffer.getInt());
        }

        @Override
        protected Charset getCharset(byte[] data, int offset, byte encoding) {
            return Id3Scanner.getCharset(encoding);
        }
    }

    /**
     * Reads 2.3 headers, where the frame size is a plain 32-bit big-endian int.
     */
    private static class Id3v23Reader extends FrameReader {

        @Override
        public FrameHeader readFrameHeader(ByteBuffer byteBuffer) {
            int tag = byteBuffer.getInt();
            int frameSize = byteBuffer.getInt();
            return new FrameHeader(tag, frameSize, byteBuffer.getShort());
        }

        @Override
        public int readExtendedHeaderSize(ByteBuffer byteBuffer) {
            // The 2.3 size leaves out its own 4 bytes, which the 2.4 size counts.
            return byteBuffer.getInt() + 4;
        }
    }

    /**
     * Reads 2.2 headers: a 3-byte id and a 3-byte size, with no flags.
     */
    private static class Id3v22Reader extends FrameReader {

        @Override
        public FrameHeader readFrameHeader(ByteBuffer byteBuffer) {
            int tag = readUInt24(byteBuffer);
            int frameSize = readUInt24(byteBuffer);
            return new FrameHeader(tag, frameSize, (short) 0);
        }

        @Override
        public int readExtendedHeaderSize(ByteBuffer byteBuffer) {
            //There is no extended header in this version
            return 0;
        }
    }

    /**
     * value must be 0 to 3, which readText checks before calling; the charset is looked up once
     * and then reused from the cache.
     */
    private static Charset getCharset(int value) {
        Charset charset = charsetCache[value];
        if (charset == null) {
            charset = Charset.forName(ENCODING_NAMES[value]);
            charsetCache[value] = charset;
        }
        return charset;
    }

    /*
     * Decodes a string
     */
    public static String decodeString(byte[] data, int offset, int length, Charset charset) {
        //Remove any trailing 0's
        if (length > 0) {
            // For UTF-16 charsets two bytes are dropped only when the last two are both zero.
            // Example: "A\0" in UTF-16LE ends in 0 but is preceded by 'A', so it is kept. For
            // other charsets one trailing zero byte is dropped, and a length of zero or less gives
            // "".
            int endChar = offset + length - 1;
            if (charset.name().startsWith("UTF-16")) {
                if (data[endChar] == 0) {
                    endChar--;
                    if (data[endChar] == 0) {
                        length -= 2;
                    }
                }
            } else if (data[endChar] == 0) {
                length--;
            }
            return new String(data, offset, length, charset);
        } else {
            return "";
        }
    }

    /*
     * A number for the tag header and frame length.
     * Every byte is only 7 bits.
     */
    public static int decodeSyncsafe(int value) {
        // Each of the four bytes contributes its low 7 bits, shifted down to close the gaps.
        // Example: 0x00000201 gives 0x0200 >> 1 = 0x100, OR 0x01, which is 257, the same as 2 *
        // 128 + 1.
        return (0x7f000000 & value) >> 3
                | (0x007f0000 & value) >> 2
                | (0x00007f00 & value) >> 1
                | value & 0x0000007f;
    }
}
