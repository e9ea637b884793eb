package com.lorsalor.http;

import java.nio.channels.SelectionKey;

/**
 * Nio Key Interface.
 * 
 *
 */
public interface SelectionHandler {
	void process2(SelectionKey key);
	int getTraceId();
}
