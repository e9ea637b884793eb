/*
 * Request view of a header block: reads the method, target path and version from the request line
 * and decides whether the connection closes after the response.
 */
package com.lorsalor.http;

import java.net.URI;
import java.net.URISyntaxException;

public class HttpRequest extends HttpHeaders {

    public HttpRequest(String request) {
	    super(request);
	}
        
    @Override
	public String getMethod() {
	    int i = lines[0].indexOf(' ');
	    return lines[0].substring(0, i);
	}
    
    /**
     * @return the path to the resource.
     */
    public final String getPath() {
        String r = lines[0];
        // The target lies between the first and last space, e.g. "GET /a b HTTP/1.1" gives "/a b",
        // and inner spaces become %20 so URI parsing accepts it.
        r = r.substring(r.indexOf(' ')+1, r.lastIndexOf(' '));
        if (r.indexOf(' ') >= 0) {
        	r = r.replace(" ", "%20");
        }
        return r;
    }
    
    public URI getUri() {
		URI uri;
		try {
			uri = new URI(getPath());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			uri = null;
		}
		return uri;
	}

	public boolean isCloseRequested() {
    	// The connection should be closed if the Connection: close header is provided
    	String connectionHeader = getHeader("Connection");
    	return (connectionHeader != null && "Close".equalsIgnoreCase(connectionHeader))
    			// Or if it is an HTTP/1.0 request.
    			|| getVersion().equals("HTTP/1.0");
    }
}
