/*
 * Decodes an HTTP chunked transfer body from an underlying stream and passes through only the
 * chunk data bytes. The field chunkRemaining drives everything. Integer.MIN_VALUE means the first
 * size line is still unread, and a positive value is the data left in the current chunk. 0 means
 * the CRLF after that chunk and the next size line must be read, and -1 means the zero-size last
 * chunk was seen. Each read or skip first calls prepareChunk, which advances this state before any
 * data is taken.
 */
package com.lorsalor.http.client;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends InputStream {
    /**
     * This the state when there is no chunking
     */
    private final int noChunkSize = -1;
    /**
     * Used to indicate {@link #readChunkSize()} should be called
     */
    private int chunkRemaining = Integer.MIN_VALUE;
    private InputStream source;

    public ChunkedInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int available() {
        // Counts only the bytes left in the current chunk, not what the source holds. It is 0
        // before the first size line, after the last chunk and after close.
        if (source == null || chunkRemaining < 0)
            return 0;
        return chunkRemaining;
    }

    private void prepareChunk() throws IOException {
        // The first size line has no CRLF before it, so it is read directly. Later size lines come
        // after the CRLF that readChunkEnd checks.
        if (chunkRemaining == Integer.MIN_VALUE)
            readChunkSize();
        else if (chunkRemaining <= 0 && source != null && chunkRemaining == 0)
            readChunkEnd();
    }

    @Override
    public int read() throws IOException {
        prepareChunk();
        int rc;
        if (chunkRemaining > 0) {
            chunkRemaining--;
            rc = source.read();
        } else {
            rc = -1;
        }
        return rc;
    }

    /*
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int rc = -1;
        if (source == null || chunkRemaining == -1)
            return -1;
        rc = 0;
        prepareChunk();

        while (chunkRemaining > 0) {
            int count = source.read(b, off, Math.min(chunkRemaining, len));
            if (count <= 0)
                break;
            len -= count;
            rc += count;
            off += count;
            chunkRemaining -= count;
            if (rc == len)
                break;
            prepareChunk();
        }

        return rc;
    }

    private void readChunkEnd() throws IOException {
        int a = source.read();
        int b = source.read();
        if (a != '\r' || b != '\n') {
            throw new IOException("CRLF expected at end of chunk: " + a + "/" + b);
        }
        readChunkSize();
    }

    private void readChunkSize() throws IOException {
        StringBuffer chunkSizeLine = new StringBuffer(6);
        // Read Hex Chunk Size
        int b;
        // Stops at the CR and drops the byte after it, which is taken as the LF. A NUL byte or end
        // of stream also ends the line.
        while ((b = source.read()) > 0) {
            char c = (char) b;
            if (c == '\r') {
                source.read();// Read and ignore
                break;
            } else {
                chunkSizeLine.append(c);
            }
        }
        String hex = chunkSizeLine.toString();

        // Discard Chunk Extensions. Not Used.
        int semiColon = hex.indexOf(';');
        if (semiColon > 0)
            hex = hex.substring(0, semiColon);

        // Example: the line "1a;name=x" is cut to "1a" and parses to 26. A line that is not hex
        // throws NumberFormatException. A size of 0 becomes -1, the end state.
        chunkRemaining = Integer.parseInt(hex, 16);
        if (chunkRemaining == 0)
            chunkRemaining = -1;
    }

    @Override
    public void close() throws IOException {
        // Nulling source makes later calls to available, read(byte[],int,int) and skip report
        // nothing.
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        long rc = 0;
        if (source == null || n < 1)
            return rc;
        prepareChunk();

        while (source != null && chunkRemaining > 0) {
            long count = Math.min(n, chunkRemaining);
            count = source.skip(count);
            if (count <= 0)
                break;
            rc += count;
            chunkRemaining -= count;

            if (count == n)
                break;
            n -= count;
            prepareChunk();
        }
        return rc;
    }
}
