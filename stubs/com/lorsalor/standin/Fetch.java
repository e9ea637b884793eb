/*
 * Part of the stand-in devices in stubs/com/lorsalor/standin (a UPnP renderer, a Cast receiver and
 * an AirPlay receiver): one URL such a device fetched from the app's media server, as a real one
 * fetches the media it is sent, with the reply's code, content type and body kept for inspection.
 */
package com.lorsalor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public final class Fetch {
    public final String url;
    /** The reply's status code, -1 when no reply came */
    public final int code;
    /** The reply's Content-Type, or null */
    public final String type;
    /** The reply's body, its error body from code 400 on; empty when there is none */
    public final byte[] body;

    private Fetch(String url, int code, String type, byte[] body) {
        this.url = url;
        this.code = code;
        this.type = type;
        this.body = body;
    }

    /** GETs the url, sending the given header name and value pairs */
    public static Fetch get(String url, String... headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            for (int n = 0; n < headers.length; n += 2) {
                connection.setRequestProperty(headers[n], headers[n + 1]);
            }
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new Fetch(url, code, connection.getContentType(), in == null ? new byte[0] : in.readAllBytes());
            }
        } catch (IOException e) {
            return new Fetch(url, -1, null, new byte[0]);
        }
    }

    /** The length in ms the movie header of an MP4 body gives, else the one given */
    public long length(long given) {
        for (int n = 4; n + 28 <= body.length; n++) {
            if (body[n] == 'm' && body[n + 1] == 'v' && body[n + 2] == 'h' && body[n + 3] == 'd') {
                ByteBuffer header = ByteBuffer.wrap(body, n + 4, body.length - n - 4);
                boolean wide = header.get() == 1;
                header.position(header.position() + (wide ? 19 : 11));
                long scale = header.getInt() & 0xffffffffL;
                long units = wide ? header.getLong() : header.getInt() & 0xffffffffL;
                return scale > 0 ? units * 1000 / scale : given;
            }
        }
        return given;
    }
}
