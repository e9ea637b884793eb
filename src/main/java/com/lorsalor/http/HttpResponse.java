/*
 * Response view of a header block that reads the status code and message from the status line.
 */
package com.lorsalor.http;

public class HttpResponse extends HttpHeaders {

    public HttpResponse(String response) {
	    super(response);
	}
    
    /**
     * @return standard response code
     */
    public int getStatusCode() {
        String r = lines[0];
        int i = r.indexOf(' ');
        // "HTTP/1.1 404 Not Found" gives 404 here and "Not Found" from getStatusMessage.
        return Integer.parseInt(r.substring(i+1, r.indexOf(' ', i+1)));
    }

    /**
	 * @return the response message.
	 */
	public String getStatusMessage() {
		String line = lines[0];
		int space = line.indexOf(' ');
		return line.substring(line.indexOf(' ', space+1)+1);
	}
}
