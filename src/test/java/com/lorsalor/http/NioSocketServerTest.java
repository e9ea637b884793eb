package com.lorsalor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NioSocketServerTest {

    /** Starts a server on a free loopback port through the shared selector thread. */
    static NioSocketServer startServer() throws InterruptedException {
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
        SelectorThread.getInstance().enqueue(server);
        assertTrue("server started", started.await(10, TimeUnit.SECONDS));
        return server;
    }

    static String exchange(int port, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder text = new StringBuilder();
            int c;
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
            socket.getOutputStream().write("OPTIONS * HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.ISO_8859_1));
            socket.shutdownOutput();
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            server.shutdown();
        }
    }
}
