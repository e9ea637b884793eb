/*
 * Copies the range from start to end of a file channel to a writable channel, while an AsyncReader
 * on the shared read-ahead pool fills buffers ahead of the writer. writeTo moves at most one
 * buffer per call and can be driven by the caller, or run() loops it once setOutput has supplied
 * the target and listener. position counts only fully written buffers, and isFinished compares it
 * with end; release closes the reader and the file channel.
 */
package com.lorsalor.readahead;

import com.lorsalor.io.AsyncReader;
import com.lorsalor.io.ChannelSegmentReader;
import com.lorsalor.io.ConcurrentBufferPool;
import com.lorsalor.io.PrefetchReader;
import com.lorsalor.util.BufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class ReadAheadTask implements Runnable{
    public interface ReadAheadListener{
        void onComplete();
        void onError(IOException e);
    }
    private WritableByteChannel output;
    private ReadAheadListener listener;
    /**
     * The buffer being drained, or null between buffers; its position counts the bytes of it
     * already written.
     */
    private ByteBuffer buffer;
    private final FileChannel channel;
    private final long end;
    private long position;
    private final PrefetchReader reader;

    public ReadAheadTask(FileChannel channel, long start, long end) {
        this(channel, start, end, null);
    }

    public ReadAheadTask(FileChannel channel, long start, long end, BufferPool pool) {
        this.channel = channel;
        this.end = end;
        this.position = start;
        reader = new AsyncReader(new ConcurrentBufferPool(131072, false, 1),
                new ChannelSegmentReader(channel, start, end),
                ReadAheadPool.getExecutor());
    }

    public int writeTo(WritableByteChannel output) throws IOException {
        int written;
        if (buffer == null) {
            buffer = reader.takeBuffer();
            // The EMPTY sentinel means the reader has nothing more, so resources are released and
            // no bytes are reported.
            if (buffer == PrefetchReader.EMPTY) {
                release();
                return 0;
            }
            // Flips the filled buffer so the write reads from index 0 up to the filled length.
            buffer.flip();
        }
        written = output.write(buffer);
        if (!buffer.hasRemaining()) {
            // Once fully drained, position equals the buffer's byte count, so a 4096-byte buffer
            // moves position forward by 4096.
            position += buffer.position();
            reader.recycle(buffer);
            buffer = null;
            // Releasing as soon as the last buffer is written closes the channels without waiting
            // for the caller.
            if (isFinished()) {
                release();
            }
        }

        return written;
    }

    @Override
    public void run() {
        try {
            // Needs setOutput first, since output and listener are used without null checks.
            while (!isFinished()) {
                try {
                    writeTo(output);
                } catch (IOException e) {
                    // Resources are released before the listener hears of the failure.
                    release();
                    listener.onError(e);
                    return;
                }
            }
            listener.onComplete();
        } finally {
            try {
                // Runs after completion and after an error alike; a failure to close is ignored.
                output.close();
            } catch (IOException e) {
            }
        }
    }

    public void setOutput(WritableByteChannel output, ReadAheadListener listener) {
        this.output = output;
        this.listener = listener;
    }

    public long getEnd() {
        return end;
    }

    public long getPosition() {
        // Adds the partly written buffer: a position of 8192 with 1000 bytes of the current buffer
        // written gives 9192.
        return position + (buffer == null ? 0 : buffer.position());
    }

    public boolean hasOutput() {
        return output != null;
    }

    public boolean isFinished() {
        // A partly written buffer keeps the task unfinished even when no further data is pending.
        return buffer == null && end == position;
    }

    public void release() {
        reader.close();
        try {
            channel.close();
        } catch (IOException e) {
        }
    }

}
