/*
 * Sends one HTTP/1.1 request at a time over a blocking Socket and reads back its response, keeping
 * the socket open between requests. sendRequest writes the request text once. It runs either from
 * getOutputStream, so the caller can then write a body, or lazily from getResponseCode or
 * getInputStream through ensureResponse. Body bytes that arrive together with the header are kept
 * in a ResponseBuffer and replayed before the socket stream. reset clears per-request state but
 * keeps the socket so the next request reuses it, and disconnect closes it.
 */
package com.lorsalor.http.client;

import com.lorsalor.http.HttpConstants;
import com.lorsalor.http.HttpResponse;
import com.lorsalor.http.IdRegistry;
import com.lorsalor.http.client.async.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;

public class HttpConnection extends HttpRequest {
    private static final Charset HEADER_CHARSET = Charset.forName("ISO-8859-1");
    /**
     * Holds the header bytes plus any body bytes read in the same reads. It is null until the
     * response is received and again after reset.
     */
    private ResponseBuffer responseHeader;
    /**
     * Stops the request from being written twice and blocks setUrl until reset.
     */
    private boolean requestSent;

    /**
     * Factory constructor
     */
    public HttpConnection(final URL url) {
        super(url);
    }

    public static ResponseBuffer parseHeader(InputStream in) throws IOException {
        byte[] bytes = new byte[512];
        int pos = 0;
        while (pos < bytes.length) {
            // Each read appends after pos and the whole array is searched again, so an end
            // sequence split across two reads is still found.
            int size = in.read(bytes, pos, bytes.length - pos);
            if (size <= 0)
                throw new IOException("Read Failed: " + size);

            int index = HttpConstants.headerEndSequence.indexOf(bytes);
            if (index >= 0)
                return new ResponseBuffer(bytes, index + 4, pos + size);

            pos += size;
            // Example: 512 bytes read with no end sequence grow the array to 1024, and the next
            // read fills it from offset 512.
            if (pos == bytes.length) {
                // A longer header: the buffer doubles, keeping what was read
                bytes = Arrays.copyOf(bytes, bytes.length * 2);
            }
        }

        throw new IOException("No HTTP Header found!");
    }

    /**
     * Simple helper to read a known number for bytes
     *
     * @throws IOException If size bytes can't be read
     */
    public static void readFully(InputStream in, byte[] bytes) throws IOException {
        readFully(in, bytes, bytes.length);

    }

    /**
     * Simple helper to read a known number for bytes
     *
     * @throws IOException If size bytes can't be read
     */
    public static void readFully(InputStream in, byte[] bytes, int size) throws IOException {
        int pos = 0;

        // A size of 0 reads nothing. End of stream before size bytes throws instead of returning a
        // short count.
        while (pos < size) {
            int length = in.read(bytes, pos, size - pos);
            if (length <= 0)
                throw new IOException("Read returned: " + length);
            pos += length;
        }

    }

    private void sendRequest() throws IOException {
        if (requestSent)
            return;
        boolean retried = false;
        // Will execute twice if the connection we had cached is closed
        for (; ; ) {
            byte[] requestBytes = buildRequest().getBytes();
            // retried is set only for a freshly opened socket. A write failure on a cached socket
            // drops it and loops once more to open a new one, while a failure on a fresh socket is
            // thrown.
            if (socket == null) {
                socket = new Socket(url.getHost(), getPort());
                socket.setSoTimeout(connectTimeout);
                traceId = IdRegistry.register("HttpConnection: " + url.toString());
                retried = true;
            }
            // Socket may have been broke, so we have to retry
            try {
                // Send Request
                OutputStream out = socket.getOutputStream();
                out.write(requestBytes);
                out.flush();
                break;
            } catch (SocketException e) {
                if (retried)
                    throw e;
                socket = null;
            }
        }

        requestSent = true;
    }

    /**
     * Receive Response Header
     *
     * @throws IOException
     */
    private void receiveResponse() throws IOException {
        sendRequest();
        // Pushes out any body the caller wrote through getOutputStream before waiting for the
        // reply.
        if (doOutput) {
            socket.getOutputStream().flush();
        }

        // The socket was opened with the connect timeout, and the read timeout applies from here
        // on.
        if (socket.getSoTimeout() != readTimeout) {
            socket.setSoTimeout(readTimeout);
        }

        InputStream in = socket.getInputStream();
        responseHeader = parseHeader(in);
        responseHeaders = new HttpResponse(responseHeader.toString());
    }

    /**
     * Returns an stream from which the response can be read
     *
     * @return an stream from which the response can be read
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        if (!doInput) {
            throw new IOException("doInput was set to false (default)");
        }
        ensureResponse();
        InputStream in;
        if (responseHeader.hasBody()) {
            // Example: Content-Length 300 with all 300 body bytes already buffered gives an
            // in-memory stream, and the socket is not read. With fewer bytes buffered, the socket
            // stream follows them.
            if (getContentLength() == responseHeader.bodyLength()) {
                in = responseHeader.asStream();
            } else {
                in = new SequenceInputStream(responseHeader.asStream(), socket.getInputStream());
            }
        } else {
            in = socket.getInputStream();
        }
        String header = responseHeaders.getHeader("Transfer-Encoding");
        if (header != null && "chunked".equalsIgnoreCase(header)) {
            in = new ChunkedInputStream(in);
        } else {
            int len = responseHeaders.getContentLength();
            // Bodies of 1 to 8192 bytes are read fully into memory now. Larger, zero or negative
            // lengths return the stream as it is.
            if (len <= 8192 && len > 0) {
                // Common case (except CloseDelimitedStreams)
                in = bufferBody(in, len);
            }
        }
        return in;
    }

    public static ByteArrayInputStream bufferBody(InputStream in, int len) throws IOException {
        ByteArrayInputStream rc;
        // A ByteArrayInputStream is taken to already hold the body and is returned unread, which
        // covers the fully buffered case in getInputStream.
        if (in instanceof ByteArrayInputStream) {
            rc = (ByteArrayInputStream) in;
        } else {
            byte[] bytes = new byte[len];
            readFully(in, bytes);
            rc = new ByteArrayInputStream(bytes, 0, len);
        }
        return rc;
    }

    public void setUrl(URL url) throws IOException {
        // A new URL is accepted only after reset or disconnect cleared requestSent. The open
        // socket is kept and its host is not compared with the new URL.
        if (requestSent) {
            throw new IOException("HttpConnection Request not properly closed or in use: " + this.url);
        }
        this.url = url;
        IdRegistry.setName(traceId, "HttpConnection: " + url.toString());
    }

    /**
     * WARNING: This will also write out the headers
     *
     * @return an Stream to write the HttpBody
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        sendRequest();
        return socket.getOutputStream();
    }

    /**
     * Make sure that the response has been received
     *
     * @throws IOException
     */
    private void ensureResponse() throws IOException {
        if (responseHeaders == null) {
            receiveResponse();
        }
    }

    public int getResponseCode() throws IOException {
        ensureResponse();
        return getResponseCodeValue();
    }

    public void disconnect() {
        // Does nothing, not even reset, when no socket is open. Close errors are ignored so that
        // the state is always cleared.
        if (socket != null) {
            try {
                IdRegistry.unregister(traceId);
                socket.close();
            } catch (IOException e) {
                // Ignore;
            } finally {
                socket = null;
            }
            reset();
        }
    }

    @Override
    public void reset() {
        super.reset();
        requestSent = false;
        responseHeader = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    public static class ResponseBuffer {
        /**
         * Header bytes sit in [0, start) and the body bytes read along with them sit in [start,
         * end).
         */
        private final byte[] data;
        private final int start;
        private final int end;

        private ResponseBuffer(final byte[] data, final int start, final int end) {
            super();
            this.data = data;
            this.start = start;
            this.end = end;
        }

        public String toString() {
            return new String(data, 0, start, HEADER_CHARSET);
        }

        public boolean hasBody() {
            return start != end;
        }

        public int bodyLength() {
            return end - start;
        }

        public ByteArrayInputStream asStream() {
            return new ByteArrayInputStream(data, start, bodyLength());
        }

        public InputStream wrapStream(InputStream source, int length) {
            InputStream rc = source;
            // A length of 0, or no buffered body, returns source unchanged. A length equal to the
            // buffered bytes drops source entirely.
            if (length != 0 && hasBody()) {
                if (length == bodyLength()) {
                    rc = asStream();
                } else {
                    rc = new SequenceInputStream(asStream(), source);
                }
            }
            return rc;
        }
    }


}
