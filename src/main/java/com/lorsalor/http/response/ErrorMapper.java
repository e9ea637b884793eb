/*
 * Turns a failed HTTP client response, from either connection kind, into an IOException.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.client.async.AsyncHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ErrorMapper {
  IOException toException(HttpURLConnection connection);
  IOException toException(AsyncHttpConnection connection);
}
