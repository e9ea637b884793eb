/*
 * Runs one HTTP request without blocking, driven by a selector thread that calls register once and
 * then process for each ready event. process finishes the connect and builds the request, writes
 * the request and then the optional body, and reads until the whole response header is in
 * headerBuffer. It then hands the remaining bytes to a BodyReader chosen from the headers. A
 * non-null requestBuffer marks the write phase, and a non-null responseHeaders marks the body
 * phase. Inside process, the key is cancelled before the listener hears onComplete or onError.
 */
package com.lorsalor.http.client.async;

import com.lorsalor.http.HttpConstants;
import com.lorsalor.http.HttpResponse;
import com.lorsalor.http.IdRegistry;
import com.lorsalor.http.RegistrationHandler;
import com.lorsalor.http.SelectorThread;
import com.lorsalor.util.ServerNames;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsyncHttpConnection extends HttpRequest implements RegistrationHandler {
    /**
     * Grows by doubling and holds the header plus any body bytes read with it.
     */
    private ByteBuffer headerBuffer;
    private ConnectionListener listener;
    private ByteBuffer requestBuffer;
    private BodyReader bodyReader;
    private byte[] body;
    private Object attachment;
    private InetAddress localAddress;

    public AsyncHttpConnection(final URL url, ConnectionListener listener, Object attachment) {
        super(url);
        headerBuffer = ByteBuffer.allocate(512);
        this.listener = listener;
        this.attachment = attachment;
    }

    public AsyncHttpConnection(final URL url, ConnectionListener listener) {
        this(url, listener, null);
    }

    /**
     * @return The object passed in the constructor for use by the ConnectionListener
     */
    public Object getAttachment() {
        return attachment;
    }

    @Override
    protected String buildRequest() {
        // Replaces any Connection header the caller set, so the server closes the connection after
        // this response, which also ends a close-delimited body.
        setHeader("Connection", "Close");
        return super.buildRequest();
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * @return the local address from which this connection originated.
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    @Override
    public void register(Selector selector) throws IOException {
        SocketChannel channel = selector.provider().openSocketChannel();
        channel.configureBlocking(false);
        channel.socket().setSoTimeout(connectTimeout);
        // The connect is non-blocking, so its completion arrives later as a connectable key in
        // process.
        channel.register(selector, SelectionKey.OP_CONNECT, this);
        channel.connect(new InetSocketAddress(url.getHost(), getPort()));
        traceId = IdRegistry.register("AsyncHttpConnection: " + url.toString());

    }

    @Override
    public void onError(IOException e) {
        notifyError(e);
    }

    @Override
    public void process(SelectionKey key) {
        SocketChannel channel = (SocketChannel) key.channel();
        try {
            if (key.isConnectable()) {
                channel.finishConnect();
                localAddress = channel.socket().getLocalAddress();
                //Set Request
                requestBuffer = ByteBuffer.wrap(buildRequest().getBytes());
                // Write as soon as possible
                key.interestOps(SelectionKey.OP_WRITE);
            }
            // Reading starts only once requestBuffer is null, that is, after the request and body
            // were fully written.
            if (key.isReadable() && requestBuffer == null) {
                // After Write
                if (responseHeaders == null) {// Until we have a complete response header
                    // Example: a full 512-byte buffer becomes 1024 bytes with position 512, so the
                    // next read appends to it.
                    if (!headerBuffer.hasRemaining()) {
                        // A longer header: the buffer doubles, keeping what was read
                        headerBuffer = ByteBuffer.allocate(headerBuffer.capacity() * 2).put(headerBuffer.array());
                    }
                    if (channel.read(headerBuffer) < 0) {
                        throw new EOFException("Connection closed before the end of the response header");
                    }
                    // Only the bytes read so far, up to position, are searched, and index + 4 is
                    // taken as the first body byte.
                    int index = HttpConstants.headerEndSequence.indexOf(headerBuffer.array(), headerBuffer.position());
                    // On a match the buffer is set for reading, with limit at the end of the data
                    // and position at the body start, so feed sees only body bytes.
                    if (index > 0) {
                        ((Buffer) headerBuffer).limit(headerBuffer.position());
                        ((Buffer) headerBuffer).position(index + 4);// Start of body

                        byte[] bytes = headerBuffer.array();
                        // The header text is bytes [0, index + 4), decoded with the platform
                        // charset.
                        responseHeaders = new HttpResponse(new String(bytes, 0, headerBuffer.position()));
                        bodyReader = createBodyReader();
                        if (bodyReader.feed(headerBuffer)) {
                            cancelKey(key);
                            notifyComplete();
                            return;
                        }
                    }
                }
                // This also runs right after the header is parsed in the same event, reading any
                // further body the channel already has.
                if (responseHeaders != null) {
                    if (bodyReader.read(channel)) {
                        cancelKey(key);
                        notifyComplete();
                    }
                }
            } else if (key.isWritable() && requestBuffer != null) {
                writeRequest(key, channel);
            }
        } catch (IOException e) {
            // Any IOException, including an early end of stream, ends the exchange: the key is
            // cancelled and the listener gets onError.
            Logger.getLogger(ServerNames.serverName).log(Level.FINEST, "HttpResponse(" + traceId + ").process() IOException Closed", e);
            cancelKey(key);
            notifyError(e);
        }
    }

    public ByteBuffer getBodyBuffer() {
        return bodyReader.getBody();
    }

    protected void writeRequest(SelectionKey key, SocketChannel channel) throws IOException {
        channel.write(requestBuffer);
        // A partial write keeps OP_WRITE, and the next writable event resumes from requestBuffer's
        // position.
        if (requestBuffer.hasRemaining()) {
            key.interestOps(SelectionKey.OP_WRITE);// Requeue
        } else {
            if (body == null) {
                // Have written everything. Now wait for the response
                key.interestOps(SelectionKey.OP_READ);
                channel.socket().setSoTimeout(readTimeout);

                // Clearing requestBuffer is what lets process switch to the read branch.
                requestBuffer = null;
            } else {
                // Fill Request Body and Write as much as possible
                requestBuffer = ByteBuffer.wrap(body);
                // body is nulled before recursing, so the recursion happens only once and then
                // ends in the finish branch.
                body = null;
                writeRequest(key, channel);// Recurse
            }
        }
    }

    protected BodyReader createBodyReader() {
        String header = responseHeaders.getHeader("Transfer-Encoding");
        BodyReader br;
        if (header != null && "chunked".equalsIgnoreCase(header)) {
            br = new ChunkedBodyReader();
        } else {
            int len = responseHeaders.getContentLength();
            // A negative length is read until the server closes the connection.
            if (len == 0)
                br = new EmptyBodyReader();
            else if (len > 0)
                br = new ContentLengthBodyReader(len);
            else
                br = new CloseDelimitedBodyReader();
        }
        return br;
    }

    public int getStatusCode() {
        return getResponseCodeValue();
    }

    /**
     * Trigger the {@link ConnectionListener#onComplete(AsyncHttpConnection)} event.
     */
    protected void notifyComplete() {
        listener.onComplete(this);
        //Don't keep a handle on the listener. We can't be sure what the listener will reference internall so clean up
        listener = null;
    }

    /**
     * Trigger the {@link ConnectionListener#onError(AsyncHttpConnection, IOException)} event.
     */
    protected void notifyError(IOException e) {
        listener.onError(this, e);
    }

    /**
     * Prepare the key so it doesn't receive any mores calls to {@link RegistrationHandler#process(SelectionKey)}
     */
    protected void cancelKey(SelectionKey key) {
        SelectorThread.closeKey(key);
    }

    /**
     * Convenience method to get the internal ByteBuffer
     *
     * @return The internal ByteBuffer
     */
    public byte[] getBodyArray() {
        // Valid only after a BodyReader exists, that is, after the header was parsed. Returns the
        // whole backing array.
        return getBodyBuffer().array();
    }

}
