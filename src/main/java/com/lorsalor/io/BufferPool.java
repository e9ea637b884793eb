package com.lorsalor.io;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * Pool Byte Buffers to minimize Garbage Collection.  This should only be used for buffers that
 * quickly go out of scope.
 */
public abstract class BufferPool {

    protected final Queue<ByteBuffer> pool;
    protected final int bufferSize;
    protected final boolean direct;

    /**
     * @param pool Collection used to store buffers
     * @param bufferSize Default Size
     * @param direct Use Direct Buffers
     */
    protected BufferPool(Queue<ByteBuffer> pool, int bufferSize, boolean direct) {
        this.pool = pool;
        this.bufferSize = bufferSize;
        this.direct = direct;
    }
    /**
     * clear() resets position and limit, so the next acquirer gets the full capacity. The data is
     * not erased.
     */
    public void release(ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        this.pool.add(buffer);
    }

    /**
     * Allocates a new buffer of bufferSize, direct or heap as configured. It only joins the pool
     * when it is released.
     */
    protected ByteBuffer allocate() {
        return direct ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize);
    }

    /**
     * Takes a Buffer from the pool if present
     *
     * @return the next buffer or null if no buffers are in the pool
     */
    public ByteBuffer acquire() {
        // The base pool returns null when empty. Subclasses may allocate instead.
        return pool.poll();
    }
}
