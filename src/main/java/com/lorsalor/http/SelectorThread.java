/*
 * Runs one selector loop on a single shared thread: queued handlers are registered between
 * selections and every ready key goes to its attached SelectionHandler. A handler that throws has
 * its key closed through closeKey, which also detaches the handler and releases its trace id. When
 * the loop ends the singleton resets and all channels are closed.
 */
package com.lorsalor.http;

import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectorThread extends Thread {
	private static SelectorThread instance;
	private Selector selector;
	/**
	 * Filled by any thread, drained on the selector thread after each wakeup.
	 */
	private final Vector<RegistrationHandler> pending = new Vector<RegistrationHandler>(3);
	private boolean running;
	
	public SelectorThread() {
		super("SelectorManager");
		setPriority(NORM_PRIORITY - 1);
	}
	
	public static synchronized SelectorThread getInstance() {
		if (instance == null) {
			instance = new SelectorThread();
			instance.start();
		}
		return instance;
	}
	
    public void enqueue(RegistrationHandler key) {
		pending.add(key);
		// wakeup makes a blocked select return so the handler is registered promptly; before the
		// selector exists, run checks the queue itself.
		if (selector != null) {
			selector.wakeup();
		}
	}

	@Override
	public void run() {
		running = true;
		try {
			try {
	        	// prefer ipv4 addresses
		        System.setProperty("java.net.preferIPv4Stack" , "true");
		        System.setProperty("java.net.preferIPv6Addresses" , "false");
	            // Create a new selector to dispatch connections to
	            selector = Selector.open();
	            
	        	// A wakeup before the first select makes it return at once, so handlers queued
	        	// earlier get registered.
	        	if (!pending.isEmpty()) {
	    			selector.wakeup();
	        	}
	        	
	    		
			} catch (Exception e) {
				Logger.getLogger(ServerNames.serverName).log(Level.SEVERE, "Selector.open failed.", e);
			}
		
	        // More than three consecutive select failures end the loop; any success resets the
	        // count.
	        int readFailureCount = 0;
	        while (running) {
	            try {
	            	selector.select();
	            	readFailureCount = 0;
	            } catch (Exception e) {
					Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "SelectorManager.run() selector.select() failed", e);
	            	// Allow a few retries.
	            	if (++readFailureCount > 3) break;
	            }
	            
	    		while (!pending.isEmpty()) {
	    			RegistrationHandler handler = pending.remove(0);
	    			try {
						handler.register(selector);
					} catch (IOException e) {
			    		handler.onError(e);
					}
	    		}
	            
	            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
	            while (selectedKeys.hasNext()) {
	                SelectionKey key = selectedKeys.next();
					// Without removal the key would be reported again on the next select.
					selectedKeys.remove();
	            
	                // Keys closed by an earlier handler in this round are skipped.
	                if (!key.isValid()) continue;
	                
	                if (key.attachment() instanceof SelectionHandler) {
	                	SelectionHandler handler = (SelectionHandler) key.attachment();
		                try {
		                	handler.process(key);
		                } catch (Exception e) {
		                	closeKey(key);
		                	Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "SelectorManager.run() process() failed", e);
		                }
	                } else {
	                	// unknown key object. no op
	                	Logger.getLogger(ServerNames.serverName).warning("SelectionManager unmanaged socket!");
	                }
	            }
	        }
		} finally {
			// Cleared under the same lock as getInstance, so the next call starts a new thread.
			synchronized (SelectorThread.class) {
				instance = null;
			}
		}
        closeAllKeys();
        running = false;
	}

	private void closeAllKeys() {
		if (selector != null) {
			Set<SelectionKey> keys = selector.keys();
			for (SelectionKey key : keys) {
				if (key.channel() != null) {
					try {
						key.channel().close();
					} catch (IOException e1) {
					}
				}
				key.cancel();
			}
		}
	}
	
	public static void closeKey(SelectionKey key) {
		if (key != null) {
			// Detaching first releases the handler's trace id once; the channel close is best
			// effort.
			SelectionHandler handler = (SelectionHandler) key.attachment();
			key.attach(null);
			if (handler != null) {
				IdRegistry.unregister(handler.getTraceId());
			}
	        try {
				key.channel().close();
			} catch (IOException e1) {
				// Failure when closing the channel.
			}
	        key.cancel();
		}
	}
}
