/*
 * Keeps a reverse HTTP channel open to the receiver: it posts to /reverse asking to upgrade to
 * PTTH/1.0, and after a 101 reply reads the requests the receiver sends on the same socket. Each
 * POST body, at most 2048 bytes, is answered with an empty 200, parsed by PlistParser and handed
 * to Listener.onEvent on this thread. pause closes the socket and parks the thread until
 * resumeListening, and shutdown ends the loop. Any other IOException leads to a fresh connection.
 */
package com.lorsalor.airplay;

import com.lorsalor.http.HttpRequest;
import com.lorsalor.http.HttpResponse;
import com.lorsalor.http.IdRegistry;
import com.lorsalor.http.client.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

public class EventListener extends Thread {
    private final String url;
    private final Listener listener;
    private final String deviceId;
    private final String sessionId;
    private final PlistParser parser = new PlistParser();
    private boolean running = true;
    /**
     * Volatile because pause writes it from another thread while run checks it between events.
     */
    private volatile boolean paused = false;
    private Socket socket;
    private int threadId;

    public EventListener(String url, String deviceId, String sessionId, Listener listener) {
        super("AirPlay-EventListener");
        this.url = url;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        // Fixed empty reply sent back for every event.
        byte[] ok = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes();
        while (running) {
            try {
                String idLine = "X-Apple-Device-ID: " + deviceId + "\r\n";
                URL fullUrl = new URL(url);
                // A new socket is opened on each pass of the outer loop, to the host and port of
                // the receiver URL.
                socket = new Socket(InetAddress.getByName(fullUrl.getHost()), fullUrl.getPort());
                threadId = IdRegistry.register("AirPlay ReverseHttp");
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                out.write(("POST /reverse HTTP/1.1\r\n" +
                        "User-Agent: MediaControl/1.0\r\n" +
                        "Content-Length: 0\r\n" + idLine +
                        "X-Apple-Session-ID: " + sessionId + "\r\n" +
                        "Upgrade: PTTH/1.0\r\n" +
                        "Connection: Upgrade\r\n\r\n").getBytes());
                out.flush();
                HttpConnection.ResponseBuffer responseBuffer = HttpConnection.parseHeader(in);
                HttpResponse response = new HttpResponse(responseBuffer.toString());
                // Any status other than 101 ends the thread for good instead of retrying.
                if (response.getStatusCode() != 101) {
                    //Failed to connect
                    running = false;
                } else {
                    while (running && !paused) {
                        responseBuffer = HttpConnection.parseHeader(in);
                        HttpRequest request = new HttpRequest(responseBuffer.toString());
                        if (request.getMethod().equals("POST")) {
                            int size = request.getContentLength();
                            // A negative or oversized length throws, which the catch below turns
                            // into closing the socket and reconnecting.
                            if (size < 0 || size > buffer.length) {
                                throw new IOException("Invalid Content-Length: " + size);
                            }
                            InputStream body = responseBuffer.wrapStream(in, size);
                            HttpConnection.readFully(body, buffer, size);
                            // The receiver gets its reply before the event is parsed and
                            // delivered.
                            out.write(ok);
                            out.flush();
                            Map<String, Object> event = parser.parse(buffer, size);
                            listener.onEvent(event);
                        } else {
                            // A request with any other method ends the thread.
                            running = false;
                        }
                    }
                }
            } catch (IOException e) {
                //Will try again
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            synchronized (this) {
                // Waits only if still paused at this point; a resumeListening that came earlier
                // makes the loop reconnect at once.
                if (paused) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        //Ignored
                    }
                }
            }
        }
    }

    public synchronized void resumeListening() {
        if (paused) {
            paused = false;
            notify();
        }
    }

    /**
     * Closing the socket makes a read blocked in run fail; its catch and finally then close the
     * socket and run parks in the paused wait.
     */
    public void pause() {
        paused = true;
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException ex) {
            //Ignored
        }
    }

    /**
     * Stops the loop after the current pass. Closing the socket breaks a blocked read; a paused
     * thread is woken so that it ends.
     */
    public void shutdown() {
        running = false;
        resumeListening();
        try {
            if (socket != null) {
                IdRegistry.unregister(threadId);
                socket.close();
            }
        } catch (IOException ex) {
            //Ignored
        }
    }

    /**
     * Called on the listener thread with each parsed event map.
     */
    public interface Listener {
        void onEvent(Map<String, Object> event);
    }
}
