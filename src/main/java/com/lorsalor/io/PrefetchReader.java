package com.lorsalor.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Base Class for Asynchronous Reading
 */
public abstract class PrefetchReader implements Closeable, Runnable {

    /**
     * The order matters: any state at or above STATE_ERROR counts as terminal in takeBuffer.
     */
    protected static final int STATE_READY = 0;
    protected static final int STATE_READ_QUEUED = 1;
    protected static final int STATE_ERROR = 2;
    protected static final int STATE_CLOSED = 3;
    protected static final int STATE_END = 4;

    /**
     * Marker queued for end of data, error or interruption. recycle() never puts it in the pool.
     */
    public static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    protected final ReadSource source;
    protected final LinkedBlockingDeque<ByteBuffer> readyBuffers;
    protected final BufferPool bufferPool;
    protected volatile int state = STATE_READY;
    private IOException error;
    private volatile Thread readerThread;

    /**
     * @param maxReady Maximum number of ready buffers
     * @param bufferPool Pool to fetch for buffers from
     * @param source Source to read from
     */
    public PrefetchReader(int maxReady, BufferPool bufferPool, ReadSource source) {
        this.bufferPool = bufferPool;
        this.source = source;
        // The deque is bounded, so putLast blocks the reader while maxReady buffers are waiting.
        this.readyBuffers = new LinkedBlockingDeque<ByteBuffer>(maxReady);
    }

    /**
     * Takes the Next ready buffer from the reader.  The buffer blocks until a buffer is ready
     * or the stream has reached its end.
     *
     * The buffer should be returned to with recycle() once done
     *
     * @return Next Ready Buffer
     * @throws IOException if there has been a condition which prevents reading
     */
    public ByteBuffer takeBuffer() throws IOException {
        ByteBuffer buffer;
        // In a terminal state with nothing queued, EMPTY is returned at once instead of blocking
        // forever.
        if (state >= STATE_ERROR && readyBuffers.isEmpty()) {
            buffer = EMPTY;
        } else {
            try {
                buffer = readyBuffers.takeFirst();
            } catch (InterruptedException e) {
                // Interruption is reported to the caller as end of data.
                buffer = EMPTY;
            }
        }
        // Buffers queued before an error are still handed out. Only when EMPTY is reached is the
        // stored error thrown.
        if (buffer == EMPTY && state == STATE_ERROR) {
            throw error;
        }
        return buffer;
    }

    /**
     * Recycles the Buffer back into the Pool
     * @param buffer Buffer to release into the Pool
     */
    public void recycle(ByteBuffer buffer) {
        if (buffer != EMPTY) {
            bufferPool.release(buffer);
        }
    }

    /**
     * Cancels any reads
     */
    @Override
    public void close() {
        // The interrupt wakes a reader blocked in putLast; readChunk treats that as the end.
        state = STATE_CLOSED;
        Thread thread = this.readerThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    protected void setError(IOException e) {
        this.error = e;
        this.state = STATE_ERROR;
        // EMPTY is queued only when nothing is waiting, which wakes a consumer blocked in
        // takeFirst.
        if (readyBuffers.isEmpty()) {
            readyBuffers.add(EMPTY);
        }
    }
    /**
     * Reads from the source on the calling thread
     */
    @Override
    public void run() {
        // The thread is recorded so close() can interrupt it. It is cleared only when readLoop
        // returns normally.
        readerThread = Thread.currentThread();
        try {
            readLoop();
            readerThread = null;
        } catch (IOException e) {
            setError(e);
        }
    }


    abstract protected void readLoop() throws IOException;

    protected void readChunk() throws IOException {
        ByteBuffer readBuffer = bufferPool.acquire();
        try {
            int bytesRead = source.read(readBuffer);
            if (bytesRead != -1) {
                // A zero-byte chunk would be queued as if it were data, so it is rejected instead.
                if (bytesRead == 0) {
                    throw new IllegalStateException(
                        "runRead() returned 0");
                }
                // The buffer is queued without flip(); its position sits after the last byte read.
                readyBuffers.putLast(readBuffer);
            } else {
                // The unused buffer returns to the pool, and EMPTY marks the end for the consumer.
                bufferPool.release(readBuffer);
                readBuffer = EMPTY;
                state = STATE_END;
                readyBuffers.putLast(readBuffer);
            }
        } catch (InterruptedException e) {
            //Treat as end of reading
        }
    }
}
