/*
 * Splits a header block on CRLF, keeping the request or status line at index 0, and indexes a
 * lower-cased field name for each later line so lookups ignore case. Values are cut from the
 * stored line on demand.
 */
package com.lorsalor.http;

/**
 * Simple request/response header parser.
 * 
 *
 */
public class HttpHeaders {
	/** The first element is the request/response line (e.g. GET/POST/HEAD) */
	protected String[] lines;
	/**
	 * names[i] is the lower-cased field name of lines[i]; names[0] stays null.
	 */
	protected String[] names;

	public HttpHeaders(String s) {
		parseLines(s);
	}

	private void parseLines(String s) {
		lines = s.split("\r\n");
		
		indexNames();
	}

	private void indexNames() {
		names = new String[lines.length];
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			int j = line.indexOf(':');
			// A line without a colon uses the whole line as its name.
			if (j < 0) {
				j = line.length();
			}
			names[i] = line.substring(0, j).toLowerCase();
		}
	}
	
	public String getLine(int lineNum) {
		return lines[lineNum];
	}

	public String getMethod() {
		String line = lines[0];
		return line.substring(0, line.indexOf(' '));
	}

	public String getVersion() {
		String line = lines[0];
		return line.substring(line.lastIndexOf("HTTP/"));
	}

	public int getContentLength() {
		String value = getHeader("Content-Length");
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public int findHeader(String name) {
		name = name.toLowerCase();
		for (int i = 1; i < names.length; i++) {
			String field = names[i];
			if (field.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String getValue(int i) {
		// Index 0 is the start line and -1 means not found; both give null.
		if (i > 0) {
			String s = lines[i];
			int j = s.indexOf(':');
			if (j > 0) {
				// One space after the colon is skipped, so "Host: a" gives "a"; further spaces are
				// kept.
				if (j + 1 < s.length() && s.charAt(j+1) == ' ') {
					j++;
				}
				return lines[i].substring(j+1);
			}
		}
		return null;
	}

	public String getHeader(String name) {
		return getValue(findHeader(name));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for(String line : lines) {
			builder.append(line);
			builder.append('\n');
		}
		return builder.toString();
	}
	
}
