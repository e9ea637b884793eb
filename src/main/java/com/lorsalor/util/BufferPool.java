package com.lorsalor.util;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Implements a limited pool of byte buffer to reduce allocation times.
 *
 */
public class BufferPool {
    final int count;
    private ArrayDeque<ByteBuffer> buffers;
    final int capacity;

    public BufferPool(int bufferCapacity, int bufferCount) {
        super();
        count = bufferCount;
        // Only sizes the deque; no buffers are allocated here.
        buffers = new ArrayDeque<ByteBuffer>(bufferCount);
        capacity = bufferCapacity;
    }

}
