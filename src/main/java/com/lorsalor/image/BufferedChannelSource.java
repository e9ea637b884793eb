/*
 * Reads a file through a FileChannel into a buffer that holds up to two consecutive blocks, the
 * first being blockIndex, so the file position is blockIndex * blockSize plus the buffer position.
 * A seek stays inside that window, slides it forward by one block, or reloads it. Copies made by
 * copyFrom share the channel but move on their own, because positional reads leave the channel's
 * own position alone.
 */
package com.lorsalor.image;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BufferedChannelSource implements Source {
    private long size;
    private final int blockSize;
    private final ByteBuffer buffer;
    /**
     * Long.MIN_VALUE matches no real block, so the first seek after open always reads.
     */
    private long blockIndex = Long.MIN_VALUE;
    private FileChannel channel;
    private int readCount;

    /**
     * @param blockSize in bytes.
     */
    protected BufferedChannelSource(final int blockSize) {
        this.blockSize = blockSize;
        buffer = allocate(blockSize);
    }

    /**
     * Allocate enough for the buffer and then some due to {@link ByteBuffer#compact()}.
     */
    private static ByteBuffer allocate(final int blockSize) {
        return ByteBuffer.wrap(new byte[blockSize * 2]);
    }

    protected void open(final FileChannel channel) throws IOException {
        this.channel = channel;
        size = channel.size();
        blockIndex = Long.MIN_VALUE;
        ((Buffer) buffer).clear();
    }

    /**
     * Duplicates the source's window and byte order over the same channel; this buffer must be at
     * least as large as the source's.
     */
    protected void copyFrom(final BufferedChannelSource source) {
        size = source.size;
        channel = source.channel;
        blockIndex = source.blockIndex;
        final byte[] bytes = source.buffer.array();
        System.arraycopy(bytes, 0, buffer.array(), 0, bytes.length);
        ((Buffer) buffer).limit(source.buffer.limit());
        ((Buffer) buffer).position(source.buffer.position());
        buffer.order(source.buffer.order());
    }

    @Override
    public long position() {
        return blockIndex * blockSize + buffer.position();
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public boolean seek(final long absolute) throws IOException {
        final boolean available;
        long newBlockIndex = absolute / blockSize;

        // A target in blockIndex or in the block after it is already loaded, so only the position
        // moves.
        if (blockIndex != newBlockIndex &&
                blockIndex + 1 != newBlockIndex) {
            final long channelPosition;
            // Sliding one block: with blockSize 512 and bytes 0..1023 loaded, seeking 1100
            // compacts away block 0 and reads from 1024 behind block 1, which leaves position 588.
            if (newBlockIndex == blockIndex + 2) {
                ((Buffer) buffer).position(blockSize);
                buffer.compact();
                ++blockIndex;
                channelPosition = blockIndex + 1L;
            } else {
                ((Buffer) buffer).clear();
                // Any other jump reloads up to two blocks, starting at the target's block.
                blockIndex = newBlockIndex;
                channelPosition = newBlockIndex;
            }
            final int bytes = channel.read(buffer, channelPosition *
                    (long) blockSize);
            ++readCount;
            // The read may return fewer bytes near the end of the file; flip makes limit mark
            // exactly what was loaded.
            if (bytes > 0) {
                ((Buffer) buffer).flip();
            } else {
                ((Buffer) buffer).position(buffer.limit());
                return false;
            }
        }
        final int position = (int) (absolute - blockIndex * (long) blockSize);
        if (position <= buffer.limit()) {
            ((Buffer) buffer).position(position);
            available = true;
        } else {
            ((Buffer) buffer).position(buffer.limit());
            available = false;
        }
        return available;
    }

    /**
     * Returns true for any target at most one block ahead, targets behind included, and leaves the
     * position where it started.
     */
    public boolean seekNearby(long absolute) throws IOException {
        boolean available;
        final long oldPosition = position();
        if (absolute - oldPosition <= blockSize) {
            seek(absolute);
            seek(oldPosition);
            available = true;
        } else {
            available = false;
        }
        return available;
    }

    @Override
    public boolean ensureAvailable(final int amount) throws IOException {
        boolean available = false;
        // An amount over one block can never fit and returns false. Otherwise a forward seek to
        // the end of the range decides the result, and the seek back restores the start, rereading
        // its block if the window dropped it, so the whole range then lies in the buffer.
        if (amount <= blockSize) {
            if (buffer.remaining() < amount) {
                final long position = position();
                available = seek(position + amount);
                if (available) {
                    seek(position);
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    @Override
    public boolean skip(final long amount) throws IOException {
        final long newPosition = position() + amount;
        return seek(newPosition);
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
