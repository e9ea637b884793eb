/*
 * Reads metadata from an MP4 or QuickTime file. parse opens a channel from the FileEntry and reads
 * the first 512 bytes. It accepts the file only if offset 4 holds ftyp or moov, then walks the
 * atoms recursively. Each container type extends AtomParser. Its parseChildren loops over child
 * headers and refills the one shared buffer through readAt, and each subclass's parseAtom
 * dispatches on the four-char type to build moov, trak, mdia, minf and stbl objects. The results
 * land in the public fileType and movie fields, which getDuration, getVideoSize, getCreationTime
 * and getTracks read after parse.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Parse the atoms of an MP4
 */
public class Mp4Parser {

    //Earliest plausible creation time (1980-01-01)
    private static final long dosEpoch = new GregorianCalendar(1980, 0, 1).getTimeInMillis();
    /**
     * Shared by all instances and created at class load, so getTime uses the default zone as it
     * was then; ZONE_OFFSET is its raw offset, without daylight saving.
     */
    private static final Calendar calendar = Calendar.getInstance();
    /**
     * Set by RootAtomHandler when an ftyp atom is met; otherwise it stays null.
     */
    public FileTypeInfo fileType;
    /**
     * Set when a moov atom is met; every getter below checks it for null and falls back to an
     * empty or sentinel result.
     */
    public MovieAtom movie;
    private final FileEntry source;
    /**
     * Opened by parse, read through readAt and closed by close, so close needs a prior parse.
     */
    private FileChannel channel;
    /**
     * Counts the calls to readAt.
     */
    private int readCount;

    /**
     * MP4 accepted Extensions
     * @param extensionPlus Extension optionally followed by . ex("MP4")
     * @return if the extension is an MP4 type
     */
    public static boolean isMp4Extension(String extensionPlus) {
        // The dotted extension is searched as a substring of the dot-separated list, so ".mov"
        // matches at index 4; any index at or above zero counts as a match.
        return ".mp4.mov.m4v.3gp.3gpp.".indexOf(MediaUtils.getExtensionWithDot(extensionPlus)) >= 0;
    }

    /**
     * Convert a 4 char code to a string
     *
     * @param value Packed 4 chars
     * @return The value as a string
     */
    private static String fourCc(int value) {
        // Takes the low byte first and shifts right by 8 four times, then reverses the text so the
        // high byte comes first: 'm'<<24|'o'<<16|'o'<<8|'v' yields "moov". Each byte becomes one
        // char with no charset decoding.
        final StringBuilder result = new StringBuilder(4);
        for (int i = 0; i < 4; ++i) {
            result.append((char) (value & 0xff));
            value >>= 8;
        }
        result.reverse();
        return result.toString();
    }

    /**
     * Only stores the entry; no I/O happens until parse or read.
     */
    public Mp4Parser(FileEntry fileEntry) {
        this.source = fileEntry;
    }

    /**
     * @return the video duration in Milliseconds
     */
    public int getDuration() {
        final int duration;
        // A zero timescale would divide by zero, so it yields 0, the same as a missing header.
        if (movie == null || movie.movieHeader == null || movie.movieHeader.timescale == 0) {
            duration = 0;
        } else {
            //The Timestamp is a ratio and not an absolute unit value
            if (movie.movieHeader.timescale >= 1000) {
                // Dividing by timescale/1000 avoids multiplying a large duration: timescale 90000
                // and duration 900000 give 900000 / 90 = 10000 ms. The long result is cast to int.
                duration = (int) (movie.movieHeader.duration /
                        (movie.movieHeader.timescale / 1000L));
            } else {
                // Small timescales multiply first to keep precision: timescale 600 and duration
                // 6000 give 6000 * 1000 / 600 = 10000 ms.
                duration = (int) (movie.movieHeader.duration * 1000 / movie.movieHeader.timescale);
            }
        }
        return duration;
    }

    /**
     * @return WIDTH x HEIGHT or null if not available
     */
    public int[] getVideoSize() {
        // Uses the first track in file order that has both mdia and tkhd and that isVideo accepts;
        // later video tracks are not looked at.
        if (movie != null) {
            for (TrackAtom track : movie.tracks) {
                if (track.media != null &&
                        track.trackHeader != null &&
                        track.isVideo()) {
                    return new int[]{track.trackHeader.width, track.trackHeader.height};
                }
            }
        }
        return null;
    }

    /**
     * @return the video create time as EPOCH milliseconds
     */
    public long getCreationTime() {
        final long result;
        if (movie != null && movie.movieHeader != null) {
            result = movie.movieHeader.getTime();
        } else {
            // Long.MIN_VALUE marks "no time", the same sentinel getTime returns for a zero
            // creation time.
            result = Long.MIN_VALUE;
        }
        return result;
    }

    public TrackAtom[] getTracks() {
        // Builds a new array on each call; when no moov was parsed, the result is an empty array.
        return movie != null ? movie.tracks.toArray(new TrackAtom[movie.tracks.size()]) :
                new TrackAtom[0];
    }

    /**
     * Read all Metadata and close the channel
     */
    public boolean read() throws IOException {
        // Same as parse(true), so the channel is closed once parsing ends.
        return parse(true);
    }

    /*
        Parse an Mp4 from the Channel
     */
    public boolean parse(boolean closeChannel) throws IOException {
        // One 512-byte buffer is shared by every nested AtomParser. readAt refills it in place, so
        // an atom's bytes stay valid only until the next refill.
        final ByteBuffer buffer = ByteBuffer.allocate(512);
        channel = source.openReadChannel();
        readAt(0, buffer);
        boolean isMp4 = false;
        // remaining equals capacity only when the first read filled all 512 bytes, so a shorter
        // file or a short first read reports false without parsing.
        if (buffer.remaining() == buffer.capacity()) {
            // The absolute getInt leaves the position at 0; offset 4 is the type field of the
            // first atom header.
            final int magic = buffer.getInt(4);
            if (isMp4 = (magic == ('f' << 24 | 't' << 16 | 'y' << 8 | 'p') ||
                    magic == ('m' << 24 | 'o' << 16 | 'o' << 8 | 'v'))) {
                // The whole file length is the root's child range, starting at file offset 0 with
                // the buffer at the first header.
                new RootAtomHandler().parseChildren(buffer, source.getLength(), 0);
            }
        }
        // With closeChannel false, the channel stays open until close is called.
        if (closeChannel) {
            close();
        }
        return isMp4;
    }

    /**
     * Keeps only the table's entry count and the file offset of its first entry; the entries are
     * not read. is64Bit records whether the atom was co64 (true) or stco (false).
     */
    public class ChunkOffsetAtom extends FullAtom {
        private boolean is64Bit;  // If false, 32 bit offsets
        private int entryCount;
        private long dataOffset;

        private ChunkOffsetAtom(boolean is64Bit) {
            this.is64Bit = is64Bit;
        }

        protected void parseData(ByteBuffer buffer, long bufferPosition) {
            readFullHeader(buffer);
            entryCount = buffer.getInt();
            // bufferPosition is the file offset of buffer index 0, so adding position gives the
            // table's file offset: a buffer loaded from 4096 at position 24 gives 4120.
            dataOffset = buffer.position() + bufferPosition;
        }
    }

    /**
     * Like ChunkOffsetAtom, records the stsc entry count and the file offset where its entries
     * start, without reading them.
     */
    public class SampleToChunkAtom extends FullAtom {
        private int entryCount;
        private long dataOffset;

        protected void parseData(ByteBuffer buffer, long bufferPosition) {
            readFullHeader(buffer);
            entryCount = buffer.getInt();
            dataOffset = buffer.position() + bufferPosition;
        }
    }

    public class SampleSizeAtom extends FullAtom {
        protected void parseData(ByteBuffer buffer, long bufferPosition) {
            readFullHeader(buffer);
            final int sampleSize = buffer.getInt();
            final int sampleCount = buffer.getInt();
        }
    }

    /**
     * The sample description contains information on how the audio or video is encoded.
     */
    public class SampleDescriptionAtom extends FullAtom {
        /**
         * The media header type (vmhd or smhd) picks which SampleEntry subclass reads each entry.
         */
        private final int handlerType;
        private SampleEntry[] entries;

        private SampleDescriptionAtom(int handlerType) {
            this.handlerType = handlerType;
        }

        /**
         * Parses the whole stsd body in one pass, which is why SampleTableAtom calls this rather
         * than parseData. Each entry's 4-byte size is read, then its fields, so the entries are
         * read back to back from the cursor.
         */
        @Override
        protected void readFullHeader(ByteBuffer buffer) {
            super.readFullHeader(buffer);
            //Each entry holds at least a size, format, reserved bytes and a reference index
            final int entryCount = Math.max(0, Math.min(buffer.getInt(), buffer.remaining() / 16));
            // The clamp caps the declared count by what the buffer can hold: a declared 1000 with
            // 160 bytes left gives 10 entries, and a negative count gives 0.
            entries = new SampleEntry[entryCount];
            for (int i = 0; i < entryCount; i++) {
                final int entrySize = buffer.getInt();
                // vmhd gives a VideoSampleEntry and smhd an AudioSampleEntry. Anything else,
                // including 0 when no media header came before stbl, gives the base SampleEntry.
                switch (handlerType) {
                    case 'v' << 24 | 'm' << 16 | 'h' << 8 | 'd':
                        entries[i] = new VideoSampleEntry();
                        break;
                    case 's' << 24 | 'm' << 16 | 'h' << 8 | 'd':
                        entries[i] = new AudioSampleEntry();
                        break;
                    default:
                        entries[i] = new SampleEntry();
                        break;
                }
                entries[i].readEntry(buffer);
            }
        }

        @Override
        public String toString() {
            // Yields the first entry's format as four characters, so it needs at least one entry.
            return fourCc(entries[0].format);
        }

        /**
         * Reads the part shared by every entry after its size: the format code, six reserved
         * bytes, then the data reference index. Subclasses call this first and continue from where
         * it stops.
         */
        protected class SampleEntry {
            protected int format;
            protected short dataReferenceIndex;

            protected void readEntry(ByteBuffer buffer) {
                format = buffer.getInt();
                buffer.position(buffer.position() + 6);
                dataReferenceIndex = buffer.getShort();
            }
        }

        protected class VideoSampleEntry extends SampleEntry {
            protected short width;
            protected short height;
            protected String compressorName;

            @Override
            protected void readEntry(ByteBuffer buffer) {
                super.readEntry(buffer);
                buffer.position(buffer.position() + 16); //version,revision,vendor,temporalQ,spatialQ
                width = buffer.getShort();
                height = buffer.getShort();
                // These three reads only move the cursor past 8 bytes of resolution, the data size
                // and the frame count.
                long horizResolution = buffer.getLong();
                int dataSize = buffer.getInt();
                short frameCount = buffer.getShort();
                final StringBuilder stringBuilder = new StringBuilder(32);
                // Collects at most 32 bytes as chars and stops early at the first zero byte, which
                // leaves the cursor just after that zero.
                for (int i = 0; i < 32; i++) {
                    final char ch = (char) buffer.get();
                    if (ch == 0) {
                        break;
                    }
                    stringBuilder.append(ch);
                }
                compressorName = stringBuilder.toString();
            }
        }

        protected class AudioSampleEntry extends SampleEntry {
            protected short channelCount;
            protected short sampleSize;
            protected int sampleRate;

            @Override
            protected void readEntry(ByteBuffer buffer) {
                super.readEntry(buffer);
                // Skips 8 reserved bytes before the channel count and sample size; reserved2 skips
                // 4 more before the rate.
                long reserved = buffer.getLong();
                channelCount = buffer.getShort();
                sampleSize = buffer.getShort();
                int reserved2 = buffer.getInt();
                // The rate is 16.16 fixed point, so the unsigned shift keeps the integer part:
                // 0xAC440000 becomes 0xAC44, which is 44100.
                sampleRate = buffer.getInt() >>> 16; //Fixed point decimal
            }
        }
    }

    public class SampleTableAtom extends AtomParser {
        private final int handlerType;
        public SampleDescriptionAtom sampleDescription;
        public SampleSizeAtom sampleSizes;
        public SampleToChunkAtom sampleToChunk;
        public ChunkOffsetAtom chunkOffsets;

        private SampleTableAtom(int handlerType) {
            // With a 64-byte minimum, a large child that starts with fewer than 64 bytes left in
            // the buffer is reloaded so its fields begin at index 0.
            super(64);
            this.handlerType = handlerType;
        }

        @Override
        protected void parseAtom(AtomHeader header, ByteBuffer buffer, long bufferPosition) {
            switch (header.type) {
                case 's' << 24 | 't' << 16 | 's' << 8 | 'd':
                    sampleDescription = new SampleDescriptionAtom(handlerType);
                    sampleDescription.readFullHeader(buffer);
                    break;
                // Both co64 and stco fill chunkOffsets; if both occur, the later one wins.
                case 'c' << 24 | 'o' << 16 | '6' << 8 | '4':
                    chunkOffsets = new ChunkOffsetAtom(true);
                    chunkOffsets.parseData(buffer, bufferPosition);
                    break;
                case 's' << 24 | 't' << 16 | 's' << 8 | 'c':
                    sampleToChunk = new SampleToChunkAtom();
                    sampleToChunk.parseData(buffer, bufferPosition);
                    break;
                case 's' << 24 | 't' << 16 | 'c' << 8 | 'o':
                    chunkOffsets = new ChunkOffsetAtom(false);
                    chunkOffsets.parseData(buffer, bufferPosition);
                    break;
                case 's' << 24 | 't' << 16 | 's' << 8 | 'z':
                    sampleSizes = new SampleSizeAtom();
                    sampleSizes.parseData(buffer, bufferPosition);
                    break;
            }
        }
    }

    public class MediaInformationAtom extends AtomParser {
        /**
         * Stays 0 unless vmhd or smhd appears before stbl, because the value is copied into the
         * SampleTableAtom when stbl is met.
         */
        private int handlerType;
        public SampleTableAtom sampleTable;

        @Override
        protected void parseAtom(AtomHeader header, ByteBuffer buffer, long bufferPosition)
                throws IOException {
            switch (header.type) {
                case 's' << 24 | 'm' << 16 | 'h' << 8 | 'd':
                case 'v' << 24 | 'm' << 16 | 'h' << 8 | 'd':
                    // The child's own type code, not its contents, becomes the handler type.
                    handlerType = header.type;
                    break;
                case 's' << 24 | 't' << 16 | 'b' << 8 | 'l':
                    sampleTable = new SampleTableAtom(handlerType);
                    // The child range is the body size; passing bufferPosition lets nested atoms
                    // compute file offsets and refill.
                    sampleTable.parseChildren(buffer, header.size - header.headerSize,
                            bufferPosition);
            }
        }
    }

    public class HandlerAtom extends FullAtom {
        public int handlerType;

        @Override
        protected void readFullHeader(ByteBuffer buffer) {
            super.readFullHeader(buffer);
            int preDefined = buffer.getInt();
            // After version, flags and the 4-byte pre_defined field come the 4 bytes of the
            // handler's type, which isVideo compares with 'vide'.
            handlerType = buffer.getInt();
        }
    }

    public class MediaHeaderAtom extends TimestampAtom {
    }

    public class MediaAtom extends AtomParser {
        public MediaHeaderAtom mediaHeader;
        public HandlerAtom handler;
        public MediaInformationAtom mediaInfo;

        @Override
        protected void parseAtom(AtomHeader header, ByteBuffer buffer, long bufferPosition)
                throws IOException {
            switch (header.type) {
                case 'm' << 24 | 'd' << 16 | 'h' << 8 | 'd':
                    mediaHeader = new MediaHeaderAtom();
                    mediaHeader.readFullHeader(buffer);
                    break;
                case 'h' << 24 | 'd' << 16 | 'l' << 8 | 'r':
                    handler = new HandlerAtom();
                    handler.readFullHeader(buffer);
                    break;
                case 'm' << 24 | 'i' << 16 | 'n' << 8 | 'f':
                    mediaInfo = new MediaInformationAtom();
                    mediaInfo.parseChildren(buffer, header.size - header.headerSize,
                            bufferPosition);
                    break;
            }
        }
    }

    public class TrackHeaderAtom extends TimestampAtom {
        private int trackId;
        public int width;
        public int height;
        protected long duration;

        @Override
        protected void readFullHeader(ByteBuffer buffer) {
            // After the timestamps come the track id, a reserved int, a 64-bit (version 1) or
            // 32-bit duration, then 52 skipped bytes before width and height.
            super.readFullHeader(buffer);
            trackId = buffer.getInt();
            int reserved = buffer.getInt();
            if (version == 1) {
                duration = buffer.getLong();
            } else {
                duration = buffer.getInt();
            }
            buffer.position(buffer.position() + 52);
            // Width and height are 16.16 fixed point, so dividing by 65536 keeps the integer part:
            // 1920 << 16 gives 1920.
            width = buffer.getInt() / 65536;
            height = buffer.getInt() / 65536;
        }
    }

    public class MovieHeaderAtom extends TimestampAtom {
        private int timescale;
        protected long duration;

        @Override
        public void readFullHeader(ByteBuffer buffer) {
            super.readFullHeader(buffer);
            // timescale is units per second and duration counts those units; getDuration combines
            // the two.
            timescale = buffer.getInt();
            if (version == 1) {
                duration = buffer.getLong();
            } else {
                duration = buffer.getInt();
            }
        }
    }

    /**
     * Base for mvhd, tkhd and mdhd: reads the creation and modification times that follow version
     * and flags.
     */
    private class TimestampAtom extends FullAtom {
        protected long creationTime;
        protected long modificationTime;

        @Override
        protected void readFullHeader(ByteBuffer buffer) {
            // Version 1 stores both times as 64-bit values. Version 0 stores them as 32-bit
            // values, widened without sign so they stay non-negative.
            super.readFullHeader(buffer);
            if (version == 1) {
                // uint(64)
                creationTime = buffer.getLong();
                modificationTime = buffer.getLong();
            } else {
                // uint(32)
                creationTime = buffer.getInt() & 0xffffffffL;
                modificationTime = buffer.getInt() & 0xffffffffL;
            }
        }

        public long getTime() {
            final long time;
            if (creationTime != 0) {
                // Takes creationTime as seconds and shifts it by a fixed millisecond offset and
                // the raw zone offset. Example: creationTime 1,000,000,000 gives 1e12 -
                // 2,082,844,800,000 minus the zone offset, which lies before dosEpoch, so the
                // result is 1,000,000,000,000 ms.
                final long localTime = (creationTime * 1000) + -2082844800000L -
                        calendar.get(Calendar.ZONE_OFFSET);
                //Values before 1980 are taken as seconds since the Unix epoch
                time = localTime < dosEpoch ? creationTime * 1000 : localTime;
            } else {
                // Zero means no time was recorded, so it maps to Long.MIN_VALUE.
                time = Long.MIN_VALUE;
            }
            return time;
        }
    }

    /**
     * Full Atoms are an extension that includes a version and flags
     */
    private class FullAtom {
        /**
         * One byte that specifies the version of this Full Atom
         */
        protected byte version;

        /**
         * Read VersionByte and flags, Override
         *
         * @param buffer
         */
        protected void readFullHeader(ByteBuffer buffer) {
            // Reads one version byte, then the three flag bytes as a byte plus a short. Subclasses
            // call this first so their own fields start right after.
            version = buffer.get();
            buffer.get();
            buffer.getShort(); //Flags
        }
    }

    public class TrackAtom extends AtomParser {
        public TrackHeaderAtom trackHeader;
        public MediaAtom media;

        @Override
        protected void parseAtom(AtomHeader header, ByteBuffer buffer, long bufferPosition)
                throws IOException {
            switch (header.type) {
                case 'm' << 24 | 'd' << 16 | 'i' << 8 | 'a':
                    media = new MediaAtom();
                    media.parseChildren(buffer, header.size - header.headerSize, bufferPosition);
                    break;
                case 't' << 24 | 'k' << 16 | 'h' << 8 | 'd':
                    trackHeader = new TrackHeaderAtom();
                    trackHeader.readFullHeader(buffer);
                    break;
            }
        }

        public String getName() {
            final String namePlus;
            if (media != null && media.mediaInfo != null && media.mediaInfo.sampleTable != null && media.mediaInfo.sampleTable.sampleDescription != null) {
                // The first sample entry's four-char format, interned so equal names share one
                // String.
                namePlus = media.mediaInfo.sampleTable.sampleDescription.toString().intern();
            } else {
                namePlus = null;
            }
            return namePlus;
        }

        public boolean isVideo() {
            // A track counts as video when minf saw a vmhd header or when hdlr's type is 'vide';
            // either one is enough.
            return media != null && ((media.mediaInfo != null && media.mediaInfo.handlerType == ('v' << 24 | 'm' << 16 | 'h' << 8 | 'd')) ||
                    (media.handler != null && media.handler.handlerType == ('v' << 24 | 'i' << 16 | 'd' << 8 | 'e')));
        }

        @Override
        public String toString() {
            // Builds "id. WxH name", for example "1. 1920x1080 " followed by the name. The size
            // appears only for video and the name only when it is known.
            final StringBuilder stringBuilder = new StringBuilder();
            if (trackHeader != null) {
                stringBuilder.append(trackHeader.trackId).append('.').append(' ');
                if (isVideo()) {
                    stringBuilder.append(trackHeader.width).append('x').append(trackHeader.height)
                            .append(' ');
                }
            }
            if (getName() != null) {
                stringBuilder.append(getName());
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Parse the movie atom
     */
    public class MovieAtom extends AtomParser {
        public MovieHeaderAtom movieHeader;
        /**
         * Tracks in file order. Each track is added before its children are parsed, so it is
         * listed even if it ends up without a header or media.
         */
        public final List<TrackAtom> tracks = new ArrayList<>(3);

        @Override
        protected void parseAtom(AtomHeader header, ByteBuffer buffer, long bufferPosition)
                throws IOException {
            switch (header.type) {
                case 'm' << 24 | 'v' << 16 | 'h' << 8 | 'd':
                    movieHeader = new MovieHeaderAtom();
                    movieHeader.readFullHeader(buffer);
                    break;
                case 't' << 24 | 'r' << 16 | 'a' << 8 | 'k':
                    final TrackAtom track = new TrackAtom();
                    tracks.add(track);
                    track.parseChildren(buffer, header.size - header.headerSize, bufferPosition);
                    break;
            }
        }
    }

    /**
     * File Type Atom
     *
     */
    public class FileTypeInfo {
        public int majorBrand;
        public int minorVersion;
        /**
         * Brands, like majorBrand, are packed four-char codes; fourCc turns one into text.
         */
        public int[] compatibleBrands;
    }

    private abstract class AtomParser {

        /**
         * Threshold for parseChildren: a child whose body is at least a full buffer is only
         * reloaded when fewer than this many bytes remain.
         */
        private final int minRemaining;
        /**
         * Parent Element
         *
         * @param minRemaining Minimum bytes that must remain in the buffer for a child atom
         */
        protected AtomParser(int minRemaining) {
            this.minRemaining = minRemaining;
        }

        protected AtomParser() {
            this(16); //Size of a large atom header
        }

        /**
         * Walks size bytes of sibling atoms from the buffer's position. bufferPosition is the file
         * offset of buffer index 0 and is updated on every readAt, so offsets stay correct.
         */
        protected void parseChildren(ByteBuffer buffer, long size,
                                  long bufferPosition) throws IOException {
            int position;
            final AtomHeader header = new AtomHeader();
            while (size > 0) {
                // 16 bytes is the largest header, so refilling here keeps header.read within the
                // loaded bytes whenever the file holds them.
                if (buffer.remaining() < 16) {
                    bufferPosition = readAt(bufferPosition + buffer.position(), buffer);
                }
                // The header's start within the buffer; the atom's end is later found as position
                // + size.
                position = buffer.position();
                header.read(buffer, bufferPosition);
                // The atom ends past the loaded bytes. A body smaller than the buffer is reloaded
                // so it fits whole. A larger one is reloaded only when too little remains;
                // otherwise its children refill as they go.
                if (buffer.limit() - position < header.size) {
                    if (header.size - header.headerSize < buffer.capacity() ||
                            buffer.remaining() < minRemaining) {
                        //[header] - [123 len data]
                        bufferPosition = readAt(bufferPosition + buffer.position(), buffer);
                        // After the reload the body starts at index 0, so the header start becomes
                        // -headerSize and position + size still marks the atom's end. Example: a
                        // 300-byte atom at position 400 is reloaded from its body, position
                        // becomes -8 and the end is at 292.
                        position = -header.headerSize;
                    }
                }

                // The buffer is at the start of the atom body here; parseAtom may advance it or,
                // for containers, refill it.
                parseAtom(header, buffer, bufferPosition);

                if (header.size > 0) {
                    // If the atom's end lies past the loaded bytes, the buffer is reloaded from
                    // that end's file offset; otherwise the cursor jumps there.
                    if (buffer.limit() - position < header.size) {
                        bufferPosition = readAt(bufferPosition + position + header.size,
                                buffer);
                    } else {
                        buffer.position(position + (int) header.size);
                    }
                    // size counts down the bytes left in the parent's range; an atom bigger than
                    // what remains makes it negative and ends the loop.
                    size -= header.size;
                } else {
                    // A size of zero or less ends the walk after this atom.
                    size = 0;
                }
            }
        }

        /**
         * Parse the data of a child atom
         *
         * @param header
         * @param buffer
         * @param bufferPosition
         * @throws IOException
         */
        protected abstract void parseAtom(AtomHeader header, ByteBuffer buffer,
                                          long bufferPosition) throws IOException;
    }

    /**
     * Top-level dispatcher: moov builds the movie tree and ftyp fills fileType; parseChildren
     * skips every other top-level atom.
     */
    private class RootAtomHandler extends AtomParser {

        @Override
        protected void parseAtom(AtomHeader header, ByteBuffer buffer, long bufferPosition)
                throws IOException {
            switch (header.type) {
                case 'm' << 24 | 'o' << 16 | 'o' << 8 | 'v':
                    movie = new MovieAtom();
                    movie.parseChildren(buffer, header.size - header.headerSize, bufferPosition);
                    break;
                case 'f' << 24 | 't' << 16 | 'y' << 8 | 'p':
                    fileType = new FileTypeInfo();
                    fileType.majorBrand = buffer.getInt();
                    fileType.minorVersion = buffer.getInt();
                    // The brand bytes are the atom size minus 16 (8-byte header, major brand,
                    // minor version), capped at what the buffer holds and floored at 0: a 32-byte
                    // ftyp gives 16 bytes, which is four brands.
                    final long brandBytes = Math.max(0L, Math.min(header.size - 16,
                            (long) buffer.remaining()));
                    fileType.compatibleBrands = new int[(int) (brandBytes / 4)];
                    for (int i = 0; i < fileType.compatibleBrands.length; i++) {
                        fileType.compatibleBrands[i] = buffer.getInt();
                    }
                    break;
            }
        }
    }

    /**
     * Scratch holder reused by each parseChildren loop for the current child's size, type and
     * header length.
     */
    private class AtomHeader {
        private long size;
        private int type;
        private int headerSize;

        private void read(ByteBuffer buffer, long bufferPosition) {
            size = buffer.getInt();
            type = buffer.getInt();
            // A 32-bit size of 1 means a 64-bit size follows and the header is 16 bytes. For 0,
            // the computed size is at most zero when bufferPosition is non-negative, because
            // position is at least 8 here, so parseChildren stops after this atom.
            if (size == 0x01) {
                size = buffer.getLong();
                headerSize = 16;
            } else if (size == 0) {
                //Atom extends to end of file
                size = -bufferPosition - buffer.position() + 8;
                headerSize = 8;
            } else {
                // Other sizes are unsigned 32-bit values, so one read as -1 becomes 0xFFFFFFFF.
                size =  (size & 0xFFFFFFFFL);
                headerSize = 8;
            }
        }

        /**
         * A string representation
         */
        @Override
        public String toString() {
            // Debug text made of the type and the size in hex, such as "moov - 0x1f4".
            return fourCc(type) + " - 0x" + Long.toHexString(size);
        }
    }

    /**
     * Seeks to the file offset, reads once into the cleared buffer and flips it for reading; a
     * short read or end of file leaves fewer bytes or none. Returns the offset so callers can
     * store it as the buffer's new file position.
     */
    private long readAt(long position, ByteBuffer buffer) throws IOException {
        channel.position(position);
        buffer.clear();
        channel.read(buffer);
        readCount++;
        buffer.flip();

        return position;
    }

    /**
     * Close the File Access and prevent Further Loads
     */
    public void close() throws IOException {
        // parse opens a new channel each time, so parsing again after close still works.
        channel.close();
    }
}
