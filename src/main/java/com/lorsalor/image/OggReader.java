package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.util.PatternMatcher;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads Ogg pages, including the last page of a file.
 * Ogg files require granule position to find the last (largest) timestamp.
 */

public class OggReader implements Closeable {
    /**
     * A page start with version 0 and header type 4, the Ogg end-of-stream flag, so readLastPage
     * finds the final page.
     */
    private static final PatternMatcher MAGIC = new PatternMatcher(new byte[]{
            'O', 'g', 'g', 'S', 0, 4,
    });
    private final FileChannel channel;
    /**
     * 64 KiB holds the largest page body, 255 segments of 255 bytes = 65025.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(1024 * 64);
    private final long fileSize;
    private final int chunkSize = 512;

    public OggReader(FileEntry opusEntry, long position) throws IOException {
        this.channel = opusEntry.openReadChannel();
        this.channel.position(position);
        fileSize = this.channel.size();
        // Starts with nothing remaining, so the first ensureAvailable reads from the channel. Ogg
        // fields are little endian.
        buffer.position(buffer.capacity());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean isContinued(byte headerType) {
        final int HEADER_CONTINUE = 1;
        // Flag 1 marks a page that continues a packet from the previous page.
        return (headerType & HEADER_CONTINUE) == HEADER_CONTINUE;
    }

    /**
     * Read from the start of the file
     */
    public OggReader(FileEntry fileEntry) throws IOException {
        this(fileEntry, 0);
    }

    /**
     * #readLastPage to get the most recent, last Page.
     *
     * @param continuedOnly Only need to read continued pages, set false to get all data
     * @return the Next Page in the File
     * @throws IOException
     */
    public OggPage readPage(boolean continuedOnly) throws IOException {
        final OggPage page;
        // The channel position minus the unread bytes is the file offset of this page.
        final long startOffset = channel.position() - buffer.limit() + buffer.position();
        // 27 bytes is the fixed page header up to and including the segment count.
        ensureAvailable(27);
        // "OggS" read as a little-endian int.
        if (buffer.getInt() == ('S' << 24 | 'g' << 16 | 'g' << 8 | 'O')) {
            buffer.get(); //streamStructure
            final byte headerType = buffer.get();
            final long granulePosition = buffer.getLong();
            final ArrayList<ByteBuffer> packets;
            buffer.position(buffer.position() + 12);
            //serial number, page sequence number and checksum - unused
            final int segmentCount = buffer.get() & 0xFF;
            ensureAvailable(segmentCount);
            final byte[] segmentSizes = new byte[segmentCount];
            buffer.get(segmentSizes);
            final int[] sizes = getSegmentSizes(segmentSizes);

            int totalSize = 0;
            for (int size : sizes) {
                totalSize += size;
            }
            ensureAvailable(totalSize);
            if (!continuedOnly || isContinued(headerType)) {
                packets = new ArrayList<>(sizes.length);
                final int limit = buffer.limit();
                for (int i = 0; i < sizes.length; i++) {
                    // Zero sizes are skipped, and that also drops the unused trailing slots.
                    if (sizes[i] > 0) {
                        buffer.limit(buffer.position() + sizes[i]);
                        // Slices share the buffer's array and stay valid only until the next read
                        // compacts it. They start big-endian, not little-endian.
                        packets.add(buffer.slice());
                        buffer.position(buffer.limit());
                    }
                }
                //Restore for further reads
                buffer.limit(limit);
            } else {
                // The body is skipped, so that the next read starts at the next page.
                buffer.position(buffer.position() + totalSize);
                packets = new ArrayList<>(0);
            }
            page = new OggPage(startOffset, headerType, granulePosition, packets);
        } else {
            page = null;
        }
        return page;
    }

    /**
     * Fill the Buffer with from channel with at least 'requiredSize' Bytes.
     * Buffer is reset for further reads.
     *
     * @param requiredSize
     * @throws IOException
     */
    private void ensureAvailable(int requiredSize) throws IOException {
        if (buffer.remaining() < requiredSize) {
            // Moves unread bytes to the front and tries a single read; if that is still short,
            // including at end of file, it throws.
            buffer.compact();
            channel.read(buffer);
            buffer.flip();
            if (buffer.remaining() < requiredSize) {
                throw new IOException("Failed to Ensure Capacity");
            }
        }
    }

    /**
     * @param segmentSizes - Size per segment table
     * @return size of packets
     */
    private static int[] getSegmentSizes(final byte[] segmentSizes) {
        // Lacing: a 255 segment continues a packet and a smaller one ends it. [255, 10, 20] gives
        // [265, 20, 0, 0]; after a split the array has length + 1 slots, and the unused ones stay
        // 0.
        int[] result = new int[1];
        int packetCount = 0;
        for (int i = 0; i < segmentSizes.length; i++) {
            int segmentSize = segmentSizes[i] & 0xFF;
            result[packetCount] += segmentSize;
            if (segmentSize < 255 && i < segmentSizes.length - 1) {
                result = Arrays.copyOf(result, segmentSizes.length + 1);
                packetCount++;
            }
        }
        return result;
    }

    /**
     * The last page will have the largest granule - assuming stream was closed properly.
     *
     * @return the last Page or else null
     */
    public OggPage readLastPage() throws IOException {
        buffer.clear();
        // Reads the last 64 KiB, or the whole file if it is smaller.
        channel.position(Math.max(0, fileSize - buffer.capacity()));
        channel.read(buffer);
        buffer.flip();
        final OggPage lastPage;
        final int index = MAGIC.indexOf(buffer.array(), buffer.limit());
        // A match at index 0 is treated as not found.
        if (index > 0) {
            buffer.position(index);
            // The channel sits at the end of what was read, so readPage's offset arithmetic still
            // holds.
            lastPage = readPage(true);
        } else {
            lastPage = null;
        }
        return lastPage;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * An Ogg Page
     */
    public static class OggPage {

        public final long startOffset;
        private final byte headerType;
        public final long granulePosition;

        public final ArrayList<ByteBuffer> packets;

        public OggPage(long startOffset, byte headerType, long granulePosition,
                       ArrayList<ByteBuffer> packets) {
            this.startOffset = startOffset;
            this.headerType = headerType;
            this.granulePosition = granulePosition;
            this.packets = packets;
        }

        public boolean hasNoGranule() {
            // -1 means no packet ends on this page.
            return granulePosition == -1;
        }
    }
}
