/*
 * Static helpers for writing HTTP header text: GMT dates through one shared SimpleDateFormat, and
 * Date, Server and Content-Length lines ended by CRLF.
 */
package com.lorsalor.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HttpHeaderUtil  {
	/**
	 * SimpleDateFormat is not thread-safe, so formatDate locks on it while formatting.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat
	         ("EEE, d MMM yyyy HH:mm:ss z");
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public static String formatDate(Date date) {
		String datestr;
		synchronized (DATE_FORMAT) {
			datestr = DATE_FORMAT.format(date);
		}
		String gmtIndicator = "+00:00";
		// A trailing "+00:00" zone text is cut off when the formatter produces one.
		if (datestr.endsWith(gmtIndicator)) {
			datestr = datestr.substring(0, datestr.length() - gmtIndicator.length());
		}
	
		return datestr;
	}

	public static String dateHeader() {
		return "Date: " + formatDate(new Date()) +"\r\n";
	}
	
	public static void appendServerHeader(StringBuilder response) {
		response.append("Server");
        response.append(":");
        response.append(" ");
        response.append("ExampleServer/1.0");
        response.append("\r\n");
	}
	
	/**
	 * For length 42 this appends "Content-Length: 42\r\n".
	 */
	public static void appendContentLength(StringBuilder response, long length) {
		response.append("Content-Length");
        response.append(":");
        response.append(" ");
        response.append(length);
        response.append("\r\n");
	}

	public static Date parseDate(String dateString) throws ParseException {
		return DATE_FORMAT.parse(dateString);
	}

}
