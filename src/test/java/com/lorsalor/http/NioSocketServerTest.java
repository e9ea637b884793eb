/*
 * Checks the project's NIO HTTP server and its two HTTP clients over loopback sockets. Server
 * tests start a NioSocketServer through the shared SelectorThread and talk to it with a plain
 * blocking Socket; client tests work the other way round, with serveOnce acting as a scripted
 * server on its own thread while fetch or HttpConnection reads from it. Every helper binds to port
 * 0, so tests never compete for a fixed port, and every wait has a timeout, so a stuck server or
 * client fails the test instead of hanging the run.
 */
package com.lorsalor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalor.http.client.HttpConnection;
import com.lorsalor.http.client.async.AsyncHttpConnection;
import com.lorsalor.http.client.async.ConnectionListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NioSocketServerTest {

    /** Starts a server on a free loopback port through the shared selector thread. */
    static NioSocketServer startServer() throws InterruptedException {
        // Counted down by onStart; the caller waits for it before asking getPort, since port 0
        // leaves the choice of port to the system.
        final CountDownLatch started = new CountDownLatch(1);
        final NioSocketServer server = new NioSocketServer(0, InetAddress.getLoopbackAddress());
        server.setListener(new ServerListener() {
            @Override
            public void onStart(NioSocketServer s) {
                started.countDown();
            }

            @Override
            public void onFailure(IOException e, NioSocketServer s) {
            }

            @Override
            public void onStop(NioSocketServer s) {
            }
        });
        // The server runs on the selector thread; enqueue hands it over from the test's thread.
        SelectorThread.getInstance().enqueue(server);
        assertTrue("server started", started.await(10, TimeUnit.SECONDS));
        return server;
    }

    static String exchange(int port, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A silent server makes read throw after 10 s instead of blocking forever.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder text = new StringBuilder();
            int c;
            // Reads one byte at a time and stops at the first blank line, so only the status line
            // and headers come back and any body stays unread.
            while ((c = in.read()) >= 0) {
                text.append((char) c);
                if (text.indexOf("\r\n\r\n") >= 0) {
                    break;
                }
            }
            return text.toString();
        }
    }

    @Test
    public void optionsListsTheServersMethodsAlsoForATargetThatIsNoUri() throws Exception {
        NioSocketServer server = startServer();
        try {
            String reply = exchange(server.getPort(), "OPTIONS * HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(reply, reply.contains("Allow: OPTIONS\r\n"));
            assertTrue(reply, reply.contains("Content-Length: 0\r\n"));
            // "/a|b" holds a character a URI may not contain, yet the reply is still the OPTIONS
            // answer.
            reply = exchange(server.getPort(), "OPTIONS /a|b HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.contains("Allow: OPTIONS\r\n"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        NioSocketServer server = startServer();
        try {
            String reply = exchange(server.getPort(), "BREW /pot HTTP/1.1\r\nHost: localhost\r\n\r\n");
            // Only the status line is compared.
            assertEquals("HTTP/1.1 501 Not Implemented", reply.substring(0, reply.indexOf("\r\n")));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aRequestWhoseBodyStopsShortIsClosed() throws Exception {
        NioSocketServer server = startServer();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            socket.setSoTimeout(5000);
            // Content-Length promises 10 bytes but only 3 follow, and shutdownOutput then
            // half-closes the socket.
            socket.getOutputStream().write("OPTIONS * HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.ISO_8859_1));
            socket.shutdownOutput();
            // The server closes the connection without a reply, so the first read is end of
            // stream.
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            server.shutdown();
        }
    }

    /**
     * Answers one request on a free loopback port with the parts, 200 ms apart, then closes; the
     * request's head goes to head. Returns the server's URL, which has no path.
     */
    static String serveOnce(CompletableFuture<String> head, String... parts) throws IOException {
        // Port 0 with a backlog of 1: any free port and one pending connection, enough for the
        // single request.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(() -> {
            // Both the listener and the accepted socket close when the thread ends, so the client
            // sees end of stream after the last part.
            try (listener; Socket socket = listener.accept()) {
                final StringBuilder text = new StringBuilder();
                // Reads the request head byte by byte up to the blank line; any request body is
                // not read.
                for (int c; text.indexOf("\r\n\r\n") < 0 && (c = socket.getInputStream().read()) >= 0; ) {
                    text.append((char) c);
                }
                // Completed before any reply is written, so a test may read the head as soon as
                // its fetch returns.
                head.complete(text.toString());
                for (String part : parts) {
                    socket.getOutputStream().write(part.getBytes(StandardCharsets.ISO_8859_1));
                    // The 200 ms pause between writes keeps the parts apart in time, so the client
                    // must join data split across them.
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                // Errors go to head, so a test that waits on it sees the failure.
                head.completeExceptionally(e);
            }
        });
        // A daemon, so a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + listener.getLocalPort();
    }

    /** The body the async client reads from the url, or the error it reports. */
    static Object fetch(String url) throws Exception {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        final AsyncHttpConnection connection = new AsyncHttpConnection(new URL(url), new ConnectionListener() {
            @Override
            public void onError(AsyncHttpConnection c, IOException e) {
                result.complete(e);
            }

            @Override
            public void onComplete(AsyncHttpConnection c) {
                // The buffer is read from 0 to its position, which covers the bytes the client has
                // put into it.
                final ByteBuffer body = c.getBodyBuffer();
                result.complete(new String(body.array(), 0, body.position(), StandardCharsets.ISO_8859_1));
            }
        });
        connection.setMethod("GET");
        SelectorThread.getInstance().enqueue(connection);
        // The future holds either the body as a String or the IOException from onError, and waits
        // at most 5 s.
        return result.get(5, TimeUnit.SECONDS);
    }

    /**
     * A 600-byte padding header ahead of a 5-byte body with a Content-Length.
     */
    private static final String LONG_HEADER = "HTTP/1.1 200 OK\r\nX-Pad: " + "x".repeat(600) + "\r\nContent-Length: 5\r\n\r\nhello";

    @Test
    public void asyncClientReadsLongHeadersSplitChunksAndBodiesEndedByClose() throws Exception {
        final CompletableFuture<String> head = new CompletableFuture<>();
        assertEquals("hello", fetch(serveOnce(head, LONG_HEADER)));
        // The URL has no path, and the client still asks for "/".
        assertTrue(head.get(), head.get().startsWith("GET / HTTP/1.1\r\n"));
        // The chunked reply is cut inside the CRLFs after a chunk size and after chunk data
        // ("5\r", "\nhello\r", "\n6..."), and the chunks of 5 and 6 bytes join into "hello world".
        assertEquals("hello world", fetch(serveOnce(new CompletableFuture<>(),
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r", "\nhello\r", "\n6\r\n world\r\n0\r\n\r\n") + "/"));
        // No length and no chunking: the body runs until the server closes, here after two parts.
        assertEquals("hello world", fetch(serveOnce(new CompletableFuture<>(), "HTTP/1.1 200 OK\r\n\r\nhello", " world") + "/"));
    }

    @Test
    public void asyncClientReportsAResponseCutShort() throws Exception {
        // The three replies end inside a header name, 3 bytes into a 10-byte body, and 2 bytes
        // into a 5-byte chunk.
        for (String cut : new String[]{"HTTP/1.1 200 OK\r\nContent-Len", "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc",
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nab"}) {
            assertTrue(cut, fetch(serveOnce(new CompletableFuture<>(), cut) + "/") instanceof EOFException);
        }
    }

    @Test
    public void clientReadsALongHeaderAndTheBodyBeforeTheCode() throws Exception {
        final HttpConnection connection = new HttpConnection(new URL(serveOnce(new CompletableFuture<>(), LONG_HEADER) + "/"));
        connection.setMethod("GET");
        connection.setDoInput(true);
        connection.setReadTimeout(5000);
        try {
            // The body is read before getResponseCode is called, so reading the stream has to
            // parse the long head first.
            assertEquals("hello", new String(connection.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            assertEquals(200, connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }
}
