package com.lorsalor.io;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Concurrent Buffer Pool
 *
 * If the pool exceeds a certain size, the buffer will not be returned
 */
public class ConcurrentBufferPool extends BufferPool {

    private final int maxPooled;

    /**
     * The pool only reaches maxPooled buffers through release(). acquire() allocates when the pool
     * is empty, so it never returns null.
     */
    public ConcurrentBufferPool(int bufferSize, boolean direct, int maxPooled) {
        super(new ConcurrentLinkedQueue<ByteBuffer>(), bufferSize, direct);
        this.maxPooled = maxPooled;
    }

    @Override
    public ByteBuffer acquire() {
        ByteBuffer buffer = super.acquire();
        return buffer == null ? allocate() : buffer;
    }

    @Override
    public void release(ByteBuffer buffer) {
        // Buffers past maxPooled are dropped. The size check and the add are separate steps, so
        // concurrent releases can exceed the cap slightly.
        if (pool.size() < maxPooled) {
            super.release(buffer);
        }
    }

}
