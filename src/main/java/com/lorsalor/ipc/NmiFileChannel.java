/*
 * Exposes a file held by the remote service as a read-only FileChannel. The constructor opens the
 * file through the proxy by its canonical path, reads and transferTo fetch bytes with proxy.read,
 * and closing the channel asks the proxy to close the file, so each instance must be closed to
 * release the remote side. Only reads, positioning, size and transferTo do work. Writes, locks,
 * mapping, truncation, force and scattering reads throw IOException. The channel position is a
 * local counter that only the relative read advances.
 */
package com.lorsalor.ipc;

import android.os.RemoteException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class NmiFileChannel extends FileChannel {
    /**
     * Upper bound on the bytes asked for in one read transaction. NmiProxy.read splits larger
     * buffers into requests of at most 900 × 1024 = 921600 bytes.
     */
    public final static int MAX_REMOTE_BUFFER = 900 << 10; //900k

    private final SearchEntry entry;
    private final NmiProxy proxy;
    /**
     * Allocated on the first transferTo as 128 × 1024 = 131072 bytes and kept for the channel's
     * lifetime.
     */
    private ByteBuffer transferBuffer;
    /**
     * Position used by the relative read. position(long) sets it without bounds checks, so it may
     * go past size().
     */
    private long offset;

    public NmiFileChannel(SearchEntry entry, NmiProxy proxy) throws IOException {
        this.entry = entry;
        this.proxy = proxy;
        try {
            // If the remote open fails, no channel is created. The RemoteException is rewrapped as
            // IOException so callers deal with one exception type.
            this.proxy.openFile(this.entry.getCanonicalPath());
        } catch (RemoteException rex) {
            throw new IOException(rex);
        }
    }

    @Override
    public void force(boolean metaData) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public long position() {
        return offset;
    }

    @Override
    public FileChannel position(long newPosition) {
        this.offset = newPosition;
        return this;
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // Advances the position only on a positive count, so end-of-data or error results from the
        // proxy leave it unchanged.
        final int result = read(buffer, offset);
        if (result > 0) {
            offset += result;
        }
        return result;
    }

    @Override
    public int read(ByteBuffer buffer, long position) throws IOException {
        try {
            // Any exception, including runtime ones raised while filling the buffer, is wrapped in
            // IOException. The proxy fills the buffer up to its limit in repeated remote calls and
            // returns the total.
            return proxy.read(entry.getCanonicalPath(), position, buffer);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public long size() {
        // Size comes from the entry's recorded length rather than from the proxy.
        return entry.getLength();
    }

    @Override
    public long transferFrom(ReadableByteChannel src, long position, long count) {
        return 0;
    }

    //Copies through a reusable buffer
    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        long sum = 0;
        if (transferBuffer == null) {
            transferBuffer = ByteBuffer.allocate(128 << 10);
        }
        // Reads chunk by chunk. For example, a count of 300000 reads 131072, 131072 and then 37856
        // bytes, with the limit cut to what remains.
        while (sum < count) {
            synchronized (transferBuffer) {
                ((Buffer) transferBuffer).position(0);
                final long remaining = count - sum;
                // Capping the limit at the remaining count keeps the total from going past count.
                if (remaining > transferBuffer.capacity()) {
                    ((Buffer) transferBuffer).limit(transferBuffer.capacity());
                } else {
                    ((Buffer) transferBuffer).limit((int) remaining);
                }
                // Uses the positional read, so the channel's own position does not move, as
                // FileChannel.transferTo requires.
                final int result = read(transferBuffer, position);
                if (result > 0) {
                    position += result;
                    ((Buffer) transferBuffer).flip();
                    // A target may take part of the buffer in one write
                    while (transferBuffer.hasRemaining()) {
                        target.write(transferBuffer);
                    }
                    sum += result;
                } else {
                    // A zero or negative result is taken as end of data, and the bytes already
                    // written are returned.
                    break;
                }
            }
        }
        return sum;
    }

    @Override
    public FileChannel truncate(long size) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    protected void implCloseChannel() throws IOException {
        try {
            // Releases the remote open made in the constructor, wrapping a RemoteException as
            // IOException.
            proxy.closeFile(entry.getCanonicalPath());
        } catch (RemoteException rex) {
            throw new IOException(rex);
        }
    }
}
