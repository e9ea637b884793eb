/*
 * ReadSource for the bytes from start to end of a file channel. A read lowers the buffer's limit
 * so it cannot pass the end, subtracts the bytes read from the remaining count, and returns -1
 * once the segment is used up. rewind moves the channel back to start but does not reset the
 * remaining count.
 */
package com.lorsalor.io;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

public class ChannelSegmentReader implements ReadSource {

    private final FileChannel channel;
    private final long start;
    private long remaining;

    /**
     * Reads a Segment from a FileChannel
     *
     * @param channel Channel to Read
     * @param start position of the start of the segment
     * @param end position of the end of the segment
     */
    public ChannelSegmentReader(FileChannel channel, long start, long end) {
        this.channel = channel;
        this.start = start;
        this.remaining = end - start;
    }

    @Override
    public int read(ByteBuffer destination) throws IOException {
        final int count;
        if (remaining == 0) {
            count = -1;
        } else {
            // Example: with 100 bytes remaining and a buffer limit of 4096, the limit drops to
            // 100. The int cast holds because remaining is below an int limit here.
            if (remaining < destination.limit()) {
                ((Buffer) destination).limit((int) remaining);
            }
            count = channel.read(destination);
            if (count > 0) {
                remaining -= count;
            }
        }
        return count;
    }

    @Override
    public void rewind() throws IOException {
        // A start of Long.MIN_VALUE leaves the channel position where it is.
        if (start != Long.MIN_VALUE) {
            channel.position(start);
        }
    }

    private static final AtomicInteger COUNTER = new AtomicInteger(0);
    /**
     * Each reader takes the next number from a shared counter, which makes toString distinct per
     * instance.
     */
    private final int serial = COUNTER.getAndIncrement();

    @Override
    public String toString() {
        return ChannelSegmentReader.class.getSimpleName() + serial;
    }
}
