/*
 * Reads one client socket into a growing buffer until a blank line ends the request headers, then
 * decodes the headers into an HttpRequest and hands it to the server's KeyHandler for its method,
 * or sends a 501 page when none is registered. The buffer and current request are shared with
 * handlers: they read the request through getRequest, pull leftover body bytes through drainTo,
 * and call finish when their response is done.
 */
package com.lorsalor.http;

import com.lorsalor.http.handler.KeyHandler;
import com.lorsalor.http.response.ErrorPageResponse;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per connection handler.
 * 
 *
 */
public class HttpConnection implements SelectionHandler {
	/**
	 * Request accumulating buffer.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(640);
	/**
	 * Set by handleHeaders and cleared by finish on a kept-alive connection.
	 */
	private HttpRequest request;
	private NioSocketServer server;
	/**
	 * Returned as the trace id, so closeKey releases this entry when the connection closes.
	 */
	public final int trackingId;

	public HttpConnection(NioSocketServer server) {
		this.server = server;
		trackingId = IdRegistry.register("HttpRequest");
	}

	public HttpRequest getRequest() {
		return request;
	}
	
	@Override
	public int getTraceId() {
		return trackingId;
	}

    @Override
	public void process(SelectionKey key) {
    	SocketChannel socket = (SocketChannel) key.channel();
    	try {
			int amt = socket.read(buffer);
			if (amt < 0) {
				// eof
				SelectorThread.closeKey(key);
			} else {
				ByteBuffer buf = buffer;
				// Keeps reading while bytes arrive or the buffer is full; a full buffer grows by
				// 128 bytes, e.g. 640, then 768, then 896.
				while (amt > 0 || !buf.hasRemaining()) {
					byte[] bytes = buf.array();
					// Searches backwards for CRLF CRLF; i + 4 is the offset just past the blank
					// line.
					for (int i = buf.position()-4; i > 0; i--) {
						if (bytes[i] == '\r' && bytes[i+1] == '\n' && bytes[i+2] == '\r' && bytes[i+3] == '\n') {   
							handleHeaders(key, i+4);
							return;
						}
					}
					if (!buf.hasRemaining()) {
						// need bigger buffer
						ByteBuffer larger = buf;
						Logger.getLogger(ServerNames.serverName).log(Level.INFO, " ByteBuffer too small: " + buffer.capacity());
						((Buffer) larger).flip();
						buf = ByteBuffer.allocate(larger.capacity() + 128);
						buf.put(larger);
						buffer = buf;
					}
					amt = socket.read(buf);
				}
				// End of stream before a complete header block closes the connection.
				if (amt == -1) {
					SelectorThread.closeKey(key);
				}
			}
		} catch (IOException e) {
			SelectorThread.closeKey(key);
		}
	}
    
    /**
     * requestEnd is the offset just past CRLF CRLF; the position on entry marks the end of all
     * bytes read so far.
     */
    private void handleHeaders(SelectionKey key, int requestEnd) {
	    // parse and handle the request.
	    int position = buffer.position();
		int offset = 0;

	    try {
			// skip blank lines at the beginning
		    ((Buffer) buffer).limit(requestEnd-4);
			// Leading empty lines are skipped, e.g. "\r\nGET / HTTP/1.1" starts decoding at offset
			// 2.
			while ( buffer.limit() > offset + 2
					&& buffer.get(offset) == '\r' && buffer.get(offset+1) == '\n')
				offset += 2;
			((Buffer) buffer).position(offset);
			String s = NioSocketServer.decoder.decode(buffer).toString();
			// With nothing after the headers the buffer is emptied; otherwise position and limit
			// frame the leftover bytes so drainTo and compact keep them.
			if (position == requestEnd) {
				// end of buffer 
				((Buffer) buffer).clear();
				((Buffer) buffer).limit(0);
			} else {
				// consume the parsed data.
				((Buffer) buffer).limit(position);
				((Buffer) buffer).position(requestEnd);
			}
	
		    this.request = new HttpRequest(s);
		    String method = request.getMethod();
		    
		    KeyHandler handler = server.getHandler(method);
		    if (handler == null) {
		    	// The unknown method is passed to the error page along with the 501 status line.
		    	ErrorPageResponse unimplemented = new ErrorPageResponse("HTTP/1.1 501 Not Implemented\r\n", method);
		    	unimplemented.start(key, this);
		    } else {
		    	handler.handle(key, this);
		    }
		    
	    	// There may be data left in the buffer.
	    	buffer.compact();
		} catch (CharacterCodingException e) {
			// Text that is not valid UTF-8 closes the connection.
			e.printStackTrace();
			SelectorThread.closeKey(key);
		}
    }
    
    private void clearRequest() {
    	this.request = null;
    }
    
    /** 
     * Finished response, wait for more requests on this connection.
     */
    public void finish(SelectionKey key, boolean closeIndicated) {
    	// A non-zero position after compact means bytes of another request remain, so process runs
    	// again before the key is re-armed.
    	if (buffer.position() != 0) {
    		// The buffer has another request
            process(key);
    	} else if (closeIndicated || request.isCloseRequested()) {
	        SelectorThread.closeKey(key);
	    } else {
			IdRegistry.setName(getTraceId(), "HttpRequest-keepAlive");
	    	// With a keep alive connection, the selection key can be reused.
	    	clearRequest();
	        // Re-attaching and restoring OP_READ routes the next request on this socket back to
	        // process.
	        key.attach(this);
	        key.interestOps(SelectionKey.OP_READ);
	    }
    }
    
    /**
     * Copies at most to.capacity() bytes; with 1000 buffered and a 256-byte target, 256 are copied
     * and the restored limit keeps the other 744 for later calls.
     */
    public void drainTo(ByteBuffer to) {
    	if (buffer.remaining() > to.capacity()) {
    		int limit = buffer.limit();
    		((Buffer) buffer).limit(buffer.position() + to.capacity());
    		to.put(buffer);
    		((Buffer) buffer).limit(limit);
    	} else {
    		to.put(buffer);
    	}
    }
}
