/*
 * Maps a failed HTTP client response to an HttpStatusException that carries the status code and
 * the error body as text. The body comes from the error stream of an HttpURLConnection or from the
 * buffered body of an AsyncHttpConnection. A chunked body is decoded through ChunkedInputStream
 * first.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.client.ChunkedInputStream;
import com.lorsalor.http.client.async.AsyncHttpConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpErrorFactory implements ErrorMapper {
  public static final HttpErrorFactory INSTANCE = new HttpErrorFactory();

  protected byte[] readErrorBody(HttpURLConnection huc) throws IOException {
    byte[] errorBody = null;
    InputStream errorStream = huc.getErrorStream();
    if (errorStream != null) {
      try {
        InputStream is;
        int size;
        String transferEncoding = huc.getHeaderField("Transfer-Encoding");
        if (transferEncoding != null && "chunked".equalsIgnoreCase(
                transferEncoding)) {
          ChunkedInputStream cis = new ChunkedInputStream(errorStream);
          // For a chunked body the size comes from the decoding stream's available count, not from
          // Content-Length.
          size = cis.available();
          is = cis;
        } else {
          size = huc.getContentLength();
          // A negative Content-Length means the length is unknown, so the stream's available count
          // is used instead.
          if (size < 0) {
            size = errorStream.available();
          }
          is = errorStream;
        }
        if (size > 0) {
          errorBody = new byte[size];
          is.read(errorBody);
        }
      } finally {
        // The error stream is closed even if the read fails, and any IOException still reaches
        // toException.
        errorStream.close();
      }
    }
    return errorBody;
  }

  protected byte[] readBody(AsyncHttpConnection c) {
    byte[] rawBody = c.getBodyArray();
    if (rawBody == null) {
      return null;
    }
    byte[] body;
    String transferEncoding = c.getResponseHeaders().getHeader("chunked");
    if (transferEncoding != null && "chunked".equalsIgnoreCase(transferEncoding)) {
      ChunkedInputStream cis = new ChunkedInputStream(new ByteArrayInputStream(rawBody));
      try {
        int size = cis.available();
        body = new byte[size];
        cis.read(body);
      } catch (IOException e) {
        // If decoding fails, the raw bytes are returned unchanged.
        body = rawBody;
      }
    } else {
      body = rawBody;
    }
    return body;
  }

  @Override
  public IOException toException(HttpURLConnection connection) {
    IOException e;
    // -1 marks that no status code was obtained; in that case the original IOException is returned
    // unwrapped.
    int statusCode = -1;
    try {
      statusCode = connection.getResponseCode();
      byte[] errorBody = readErrorBody(connection);
      e = createException(statusCode, errorBody);
    } catch (IOException ioe) {
      e = ioe;
      if (statusCode != -1) {
        // The status code is known but the body read failed, so the code is kept and the failure
        // is attached as the cause.
        e = new HttpStatusException(statusCode, e);
      }
    }
    return e;
  }

  protected IOException createException(int statusCode, byte[] errorBody) {
    // Without a body, the message is the status code as text, for example "503".
    String errorBodyString = errorBody == null? Integer.toString(statusCode): new String(errorBody);
    return new HttpStatusException(statusCode, errorBodyString);
  }

  @Override
  public IOException toException(AsyncHttpConnection connection) {
    byte[] errorBody = readBody(connection);
    return createException(connection.getStatusCode(), errorBody);
  }
}
