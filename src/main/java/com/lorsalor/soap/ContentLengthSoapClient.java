/*
 * Extends the blocking SOAP client with a shortcut for HTTP 200 replies that declare a positive
 * Content-Length. It reads exactly that many bytes and pulls only the RelTime value out of them
 * with a byte search. Any other reply falls back to the inherited full XML parse.
 */
package com.lorsalor.soap;

import com.lorsalor.http.client.HttpConnection;
import com.lorsalor.http.response.ErrorMapper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class ContentLengthSoapClient extends SoapClient {

    public ContentLengthSoapClient(ErrorMapper errorFactory) {
        super(errorFactory);
    }

    @Override
    protected void readResponse(HttpURLConnection http, String actionName, HashMap<String, String> map) throws IOException {
        // getContentLength gives -1 when the length is unknown, so both a missing length and a
        // zero length take the full-parse branch.
        int size = http.getContentLength();
        if (size > 0) {
            InputStream in = http.getInputStream();
            byte[] body = readBody(in, size);
            SoapRequest.getInstance().extractRelTime(body, map);
        } else {
            super.readResponse(http, actionName, map);
        }
    }

    private static byte[] readBody(InputStream in, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int remaining = size;
        // Loops because read may return fewer bytes than asked for; a stream that ends early
        // raises EOFException rather than yielding a short body.
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
