/*
 * Byte forms of the CRLF line break and the blank-line header terminator, and a PatternMatcher
 * over the terminator.
 */
package com.lorsalor.http;

import com.lorsalor.util.PatternMatcher;

/**
 * Common constants and matchers.  
 * 
 *
 */
public interface HttpConstants {

	public final static byte[] CRLF = "\r\n".getBytes();
	public final static byte[] HEADER_END = "\r\n\r\n".getBytes(); 

	
	
	/**
	 * Matcher for the end of an http header. 
	 */
	public final static PatternMatcher headerEndSequence = new PatternMatcher(HEADER_END);
	

}
