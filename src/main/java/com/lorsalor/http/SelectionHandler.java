/*
 * Attachment type the selector thread calls process on for each ready key.
 */
package com.lorsalor.http;

import java.nio.channels.SelectionKey;

/**
 * Nio Key Interface.
 * 
 *
 */
public interface SelectionHandler {
	void process(SelectionKey key);
	int getTraceId();
}
