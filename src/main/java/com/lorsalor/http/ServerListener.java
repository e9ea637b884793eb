/*
 * Receives NioSocketServer start after registration, failure on an I/O error, and stop on
 * shutdown.
 */
package com.lorsalor.http;

import java.io.IOException;

/**
 * Status Callback
 * 
 *
 */
public interface ServerListener {
	void onStart(NioSocketServer server);
	void onFailure(IOException e, NioSocketServer server);
	void onStop(NioSocketServer server);
}
