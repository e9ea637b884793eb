/*
 * Holds the request settings and response state shared by the blocking HttpConnection and the
 * non-blocking AsyncHttpConnection. Callers set the method, headers, timeouts and flags.
 * Subclasses call buildRequest to render the request text and fill responseHeaders once the header
 * is parsed, after which the response getters work. reset clears the per-request parts, including
 * all headers.
 */
package com.lorsalor.http.client.async;

import com.lorsalor.http.HttpResponse;

import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class HttpRequest {
    protected URL url;
    protected boolean doInput;
    protected boolean doOutput;
    /**
     * Each entry is one full header line "Name: value" without a CRLF, kept in insertion order.
     */
    protected ArrayList<String> headers = new ArrayList<>(10);
    protected Socket socket;
    protected int traceId;
    protected String method;
    protected HttpResponse responseHeaders;
    /**
     * Both timeouts default to 0, which as a socket timeout means no limit.
     */
    protected int readTimeout;
    protected int connectTimeout;

    public HttpRequest(final URL url) {
        super();
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void addHeader(String name, String value) {
        // Adds without checking for an existing header, so repeated names are all sent.
        headers.add(name + ": " + value);
    }

    /**
     * Replaces the first header with the specified name by the newly provided value, or adds it if there is none.
     */
    public void setHeader(String name, String value) {
        String keyValue = name + ": ";
        String fullValue = keyValue + value;
        for (int i = 0; i < headers.size(); i++) {
            String h = headers.get(i);
            // The match is a case-sensitive prefix, so a header added as "host: x" is not replaced
            // by setHeader("Host", ...).
            if (h.startsWith(keyValue)) {
                headers.set(i, fullValue);
                return;
            }
        }
        // No existing property found, so just add it
        headers.add(fullValue);
    }

    protected int getPort() {
        int port = url.getPort();
        // Port 80 is assumed whenever the URL has none, whatever its protocol.
        if (port == -1)
            port = 80;
        return port;
    }

    public void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public int getResponseCodeValue() {
        return responseHeaders.getStatusCode();
    }

    /**
     * Requires the response to be received.
     */
    public String getResponseMessage() {
        return responseHeaders.getStatusMessage();
    }

    /**
     * Requires the response to be received.
     *
     * @return The parsed Headers from the server
     */
    public HttpResponse getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Requires the response to be received.
     *
     * @return Content-Length parsed from the HTTPresponse
     */
    public int getContentLength() {
        return responseHeaders.getContentLength();
    }

    protected String buildRequest() {
        // A URL with no path asks for the root
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        // The port appears in Host only when the URL named one. Otherwise Host is the bare host.
        setHeader("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + getPort());
        if (url.getQuery() != null) {
            path = path + "?" + url.getQuery();
        }
        StringBuilder sb = new StringBuilder();
        // Example: method GET, path /a, query b=1 and host h on port 8080 give "GET /a?b=1
        // HTTP/1.1", then "Host: h:8080", then the blank line that ends the header.
        sb.append(method);
        sb.append(' ');
        sb.append(path);
        sb.append(' ');
        sb.append("HTTP/1.1");
        sb.append("\r\n");

        Iterator<String> itr = headers.iterator();
        while (itr.hasNext()) {
            String header = itr.next();
            sb.append(header);
            sb.append("\r\n");
        }

        sb.append("\r\n");
        return sb.toString();
    }

    public int getTraceId() {
        return traceId;
    }

    public void reset() {
        // Since headers are cleared, each new request must set its headers again. Host is added
        // back by buildRequest.
        headers.clear();
        responseHeaders = null;
        doOutput = doInput = false;
    }
}
