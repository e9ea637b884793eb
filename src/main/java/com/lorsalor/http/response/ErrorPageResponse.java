package com.lorsalor.http.response;

public class ErrorPageResponse extends StaticResponse {

    private static byte[] buildHtml(String html1, String html2) {
        final StringBuilder htmlString = new StringBuilder();
        htmlString.append("<HTML>");
        htmlString.append("<TITLE>" + html1 + "</TITLE>");
        htmlString.append("<BODY>");
        htmlString.append("<H1>" + html2+ "</H1>");
        htmlString.append("</BODY>");
        htmlString.append("</HTML>");
        return htmlString.toString().getBytes();
    }

    public ErrorPageResponse(String html1, String html2) {
        super(html1, buildHtml(html1, html2), true);
    }
}
