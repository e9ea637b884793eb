package com.lorsalor.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Use an Asynchronous Worker to read from a Channel
 *
 */
public class AsyncReader extends PrefetchReader {

    private final Executor executor;

    /**
     * @param pool Buffer Pool to pull buffers from
     * @param source ReadSource to read from
     * @param executor Executor to use for thead
     */
    public AsyncReader(BufferPool pool, ReadSource source, Executor executor) {
        // maxReady of 1: at most one buffer is read ahead of the consumer.
        super(1, pool, source);
        this.executor = executor;
        // The first task rewinds the source and reads the first chunk. It does nothing if close()
        // or setError ran before it started.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_READY) {
                    state = STATE_READ_QUEUED;
                    try {
                        source.rewind();
                        AsyncReader.this.run();
                    } catch (IOException e) {
                        setError(e);
                    }
                }
            }
        });
    }

    @Override
    public void readLoop() throws IOException {
        if (state == STATE_READ_QUEUED) {
            readChunk();
        }
    }

    @Override
    public ByteBuffer takeBuffer() throws IOException {
        // Taking a buffer schedules the next read, which keeps reading one buffer ahead.
        ByteBuffer buffer = super.takeBuffer();
        executor.execute(this);
        return buffer;
    }
}
