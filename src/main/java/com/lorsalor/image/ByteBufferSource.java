/*
 * Serves bytes straight from a caller's ByteBuffer, using the buffer's own position as the
 * absolute position and its limit as the size. Nothing is ever loaded, so each check only compares
 * against limit.
 */
package com.lorsalor.image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferSource implements CopyableSource {
    private final ByteBuffer buffer;

    @Override
    public CopyableSource copy() {
        return duplicate();
    }

    public ByteBufferSource(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBufferSource(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    @Override
    public boolean ensureAvailable(final int amount) {
        return amount <= buffer.remaining();
    }

    @Override
    public boolean skip(final long amount) {
        final boolean available;
        // Skipping past limit clamps the position to limit and returns false.
        final int newPosition = (int) (buffer.position() + amount);
        if (newPosition <= buffer.limit()) {
            available = true;
            ((Buffer) buffer).position(newPosition);
        } else {
            available = false;
            ((Buffer) buffer).position(buffer.limit());
        }
        return available;
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public long position() {
        return buffer.position();
    }

    @Override
    public boolean seek(final long absolute) {
        final boolean available;
        // Unlike skip, seek accepts only targets strictly below limit and leaves the position
        // unchanged when it fails.
        if (absolute < buffer.limit()) {
            available = true;
            ((Buffer) buffer).position((int) absolute);
        } else {
            available = false;
        }
        return available;
    }

    @Override
    public void close() {
    }

    /**
     * The copy wraps the same array, so the bytes are shared while position, limit and order are
     * independent; the buffer needs an accessible backing array.
     */
    public ByteBufferSource duplicate() {
        final ByteBuffer newBuffer = ByteBuffer.wrap(buffer.array());
        ((Buffer) newBuffer).limit(buffer.limit());
        ((Buffer) newBuffer).position(buffer.position());
        newBuffer.order(buffer.order());
        return new ByteBufferSource(newBuffer);
    }

    @Override
    public long size() {
        return buffer.limit();
    }
}
