/*
 * Builds a small HTML error page from a status line and a message, and always sends it with
 * Connection: Close.
 */
package com.lorsalor.http.response;

public class ErrorPageResponse extends StaticResponse {

    private static byte[] buildHtml(String startLine, String message) {
        final StringBuilder htmlString = new StringBuilder();
        htmlString.append("<HTML>");
        // The status line serves as both the HTTP start line and the page title.
        htmlString.append("<TITLE>" + startLine + "</TITLE>");
        htmlString.append("<BODY>");
        htmlString.append("<H1>" + message+ "</H1>");
        htmlString.append("</BODY>");
        htmlString.append("</HTML>");
        return htmlString.toString().getBytes();
    }

    public ErrorPageResponse(String startLine, String message) {
        // close is true, so StaticResponse adds the Connection: Close header.
        super(startLine, buildHtml(startLine, message), true);
    }
}
