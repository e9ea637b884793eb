/*
 * Gives tests a blocking HttpURLConnection client: request sends the call and waits for the
 * status, body reads whichever stream holds the reply, and get combines the two.
 */
package com.lorsalor.testing;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The tests' HTTP client for the app's servers.
 */
public final class Http {
    private Http() {
    }

    /** Sends one request; the reply's code, headers and body are read from the connection. */
    public static HttpURLConnection request(String url, String method, String... headers) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(5000);
        // Headers come as name, value pairs; an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Reading the code sends the request now, so errors surface here and the returned
        // connection already holds the reply.
        connection.getResponseCode();
        return connection;
    }

    /** The reply's body, or its error body from code 400 on; empty when there is none. */
    public static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** The body a GET of the url gets. */
    public static byte[] get(String url) throws IOException {
        return body(request(url, "GET"));
    }
}
