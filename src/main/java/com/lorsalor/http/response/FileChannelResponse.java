/*
 * Serves a file channel as an HTTP response with byte-range support. buildHeaders parses a single
 * Range header, picks the 200, 206 or 416 status, and opens a ReadAheadTask over the chosen span.
 * writeBody feeds that task to the socket on the selector thread. After a minute the output is
 * handed to the task, and the next call moves the transfer to a separate blocking thread. The file
 * channel is closed on completion, and the task's buffers are released when the connection is
 * closed.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.HttpHeaderUtil;
import com.lorsalor.http.HttpRequest;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.readahead.ReadAheadTask;
import com.lorsalor.util.DebugLog;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileChannelResponse extends ChannelResponse implements ReadAheadTask.ReadAheadListener {
    /**
     * Kept sorted so buildHeaders can look up the request's Origin with Arrays.binarySearch.
     */
    private static String[] allowedOrigins = new String[0];
    protected ReadAheadTask body;
    protected FileChannel channel;
    protected String extraHeaders;
    protected long contentLength;
    protected long startTime;

    public static void setAllowedOrigins(String... origins) {
        // The caller's array is sorted in place and kept as the list itself.
        Arrays.sort(origins);
        allowedOrigins = origins;
    }

    public long getSize() {
        // Returns -1 if the channel size cannot be read, and buildHeaders then answers 416 because
        // the range end falls below the start.
        long size = -1;
        try {
            size = channel.size();
        } catch (IOException e) {
        }
        return size;
    }

    protected Date getLastModified() {
        return null;
    }

    protected String getContentType() {
        return MediaUtils.getMimeType(getFileName());
    }

    protected abstract String getFileName();

    @Override
    protected StringBuilder buildHeaders() {
        final HttpRequest httpRequest = connection.getRequest();
        final Date lastModified = getLastModified();
        StringBuilder response = null;
        final String rangeHeader = httpRequest.getHeader("Range");
        long rangeStart = 0l, rangeEnd = getSize();
        contentLength = rangeEnd;
        startTime = System.currentTimeMillis();
        // A range without '=', of several parts or without digits is ignored
        if (rangeHeader != null && rangeHeader.matches("\\s*\\w+=\\s*(\\d+-\\d*|-\\d+)\\s*")) {
            int equalSign = rangeHeader.indexOf('=');
            String type = rangeHeader.substring(0, equalSign);
            if (type.equalsIgnoreCase("bytes")) {
                // split drops a trailing empty part, so "100-" yields one element and takes the
                // rest of the file, while "-300" yields an empty first element.
                String[] rangeParts = rangeHeader.substring(equalSign + 1).trim().split("-");
                // A suffix range "-N" is the last N bytes
                rangeStart = rangeParts[0].isEmpty() ? Math.max(0, getSize() - Long.parseLong(rangeParts[1])) : Long.parseLong(rangeParts[0]);
                long rangeEndInclusive;
                if (rangeParts.length == 2 && rangeParts[1].trim().length() > 0 && !rangeParts[0].isEmpty()) {
                    // A last byte past the end means the rest of the file
                    rangeEndInclusive = Math.min(Long.parseLong(rangeParts[1]), getSize() - 1l);
                } else {
                    rangeEndInclusive = getSize() - 1l;
                }
                // Worked example for a file of 1000 bytes: bytes=100-199 gives start 100,
                // inclusive end 199, rangeEnd 200 and length 100; bytes=-300 gives 700-999;
                // bytes=900-5000 clamps to 900-999.
                rangeEnd = rangeEndInclusive + 1;
                response = new StringBuilder("HTTP/1.1 206 Partial Content\r\n");
                contentLength = rangeEndInclusive - rangeStart + 1;
                response.append("Content-Range: bytes " + rangeStart + "-" + rangeEndInclusive + "/" +
                        getSize() + "\r\n");
            }
        }
        // A start past the end, such as bytes=1200- on 1000 bytes (start 1200, rangeEnd 1000),
        // gets 416 with no body, because setKeepAlive(false) skips writeBody.
        if (rangeEnd > getSize() || rangeStart > rangeEnd || rangeStart < 0) {
            response = new StringBuilder("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
            response.append("Content-Length: 0\r\n");
            setKeepAlive(false);
        } else {
            if (response == null) {
                response = new StringBuilder("HTTP/1.1 200 OK\r\n");
            }
            if (keepAlive) {
                // No read-ahead task is opened when no body will be written, for example for HEAD.
                body = openRange(rangeStart, rangeEnd);
            }
            if (httpRequest.isCloseRequested()) {
                addConnectionCloseHeader(response);
            }
            response.append("Content-Length: " + contentLength + "\r\n");
            response.append("Content-Type: " + getContentType() + "\r\n");
            response.append("Accept-Ranges: bytes\r\n");
            if (httpRequest.getHeader("GetContentFeatures.DLNA.ORG") != null) {
                response.append("ContentFeatures.DLNA.ORG: DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000" +
                    "\r\n");
            }
            final String transferMode = httpRequest.getHeader("TransferMode.DLNA.ORG");
            if (transferMode != null && transferMode.equalsIgnoreCase("Streaming")) {
                response.append("TransferMode.DLNA.ORG: Streaming" + "\r\n");
            }
        }
        response.append(getServerHeader());
        response.append(HttpHeaderUtil.dateHeader());
        if (lastModified != null) {
            response.append("Last-Modified: " +
                    HttpHeaderUtil.formatDate(lastModified) + "\r\n");
        }
        final int cacheControlIndex = httpRequest.findHeader("Cache-Control");
        // Index 0 is the request line, as start shows with getLine(0), so only a real header line
        // is echoed back verbatim.
        if (cacheControlIndex > 0) {
            response.append(httpRequest.getLine(cacheControlIndex) + "\r\n");
        }
        final int originIndex = httpRequest.findHeader("Origin");
        if (originIndex > 0) {
            String origin = httpRequest.getValue(originIndex);
            // The Origin header is echoed only when it exactly matches an entry in allowedOrigins.
            if (Arrays.binarySearch(allowedOrigins, origin) >= 0) {
                response.append("Access-Control-Allow-Origin");
                response.append(": ");
                response.append(origin);
                response.append("\r\n");
            }
        }
        if (extraHeaders != null) {
            response.append(extraHeaders);
        }
        response.append("\r\n");
        return response;
    }

    protected String serverHeader = "Server: Webserve/1.0\r\n";

    protected String getServerHeader() {
        return serverHeader;
    }

    public void setServerHeader(String serverHeader) {
        this.serverHeader = serverHeader;
    }

    protected ReadAheadTask openRange(long rangeStart, long rangeEnd) {
        return new ReadAheadTask(channel, rangeStart, rangeEnd);
    }

    @Override
    protected boolean writeBody(SelectionKey key, SocketChannel sc) throws IOException {
        boolean complete = true;
        // The output was handed to the task on an earlier call, so the key is cancelled and the
        // socket made blocking before the task runs on its own thread. false keeps the state, and
        // the cancelled key gets no further events.
        if (body.hasOutput()) {
            // Continue the transfer on a blocking thread outside the selector
            key.cancel();
            sc.configureBlocking(true);
            Thread downloadThread = new Thread(body, getFileName() + " [" + body.getPosition() + "-" + body.getEnd() + ")");
            downloadThread.setPriority(Thread.NORM_PRIORITY - 1);
            downloadThread.start();
            complete = false;
        } else {
            try {
                long startWrite = System.currentTimeMillis();
                body.writeTo(sc);
                if (!body.isFinished()) {
                    // After a minute hand the output over to the read ahead task
                    if (System.currentTimeMillis() > startTime + 60l * 1000l) {
                        body.setOutput(sc, this);
                    }
                    complete = false;
                }
            } catch (IOException e) {
                body.release();
                onError(e);
                // Buffers are released and the error logged before rethrowing, so process then
                // closes the connection.
                throw e;
            }
        }
        return complete;
    }

    @Override
    public void onError(IOException e) {
        // SocketExceptions are not logged; other errors are logged with a message that depends on
        // whether the threaded writer was in use.
        if (!(e instanceof SocketException)) {
            byte[] logMessage;
            if (body.hasOutput()) {
                logMessage = DebugLog.THREADED_WRITE_ERROR;
            } else {
                logMessage = DebugLog.WRITE_ERROR;
            }
            DebugLog.logEncodedThrowable(Level.INFO, logMessage, e);
        }
    }

    @Override
    public void onComplete() {
        long endTime = System.currentTimeMillis();
        float ds = (endTime - startTime) / 1000f;
        // Example: 5,000,000 bytes in 2.5 s gives 2000; if no whole millisecond passed, the
        // division yields Infinity and the cast gives Integer.MAX_VALUE.
        int kbps = (int) (contentLength / ds / 1000f);
        Logger.getLogger(ServerNames.serverName).log(Level.FINE, "FileChannelReponse(" +
                connection.trackingId + ").processBody() finished " + kbps + " kbps " + getFileName());
    }

    @Override
    protected void closeConnection(SelectionKey key) {
        super.closeConnection(key);
        if (body != null) {
            body.release();
        }
    }

    @Override
    protected void onComplete(SelectionKey key) {
        super.onComplete(key);
        try {
            // The file channel is closed only after connection.finish, since the body is fully
            // written by then.
            channel.close();
        } catch (IOException e) {
            Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "FileChannelReponse(" +
                    connection.trackingId + ").complete()", e);
        }
    }
}
