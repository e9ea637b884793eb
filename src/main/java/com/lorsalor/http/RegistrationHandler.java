/*
 * Selection handler that SelectorThread registers with its Selector, reporting registration
 * failures to onError.
 */
package com.lorsalor.http;

import java.io.IOException;
import java.nio.channels.Selector;

/**
 * NIO Key Selector Registration+ Handler. 
 * 
 *
 */
public interface RegistrationHandler extends SelectionHandler {
	void onError(IOException e);
	void register(Selector selector)  throws IOException;
}
