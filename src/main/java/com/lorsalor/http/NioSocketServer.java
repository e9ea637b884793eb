/*
 * Listens on one or more addresses without blocking, turns each accepted socket into an
 * HttpConnection, and keeps the table of KeyHandlers by method that those connections dispatch to.
 * SelectorThread calls register, which binds each endpoint and registers it for accepts with this
 * object attached, so accept events come back to process. The listener hears of start, failure and
 * stop.
 */
package com.lorsalor.http;

import com.lorsalor.http.handler.KeyHandler;
import com.lorsalor.http.response.OptionsResponse;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A non-blocking socket server listening on one or more address/port combinations.
 * 
 *
 */
public class NioSocketServer implements RegistrationHandler {
	private static NioSocketServer instance;
	public static Charset charset = Charset.forName("UTF-8");
	public static CharsetEncoder encoder = charset.newEncoder();
	/**
	 * One shared UTF-8 decoder; HttpConnection decodes every header block with it.
	 */
	public static CharsetDecoder decoder = charset.newDecoder();
	
	private IOException failure;
	private ServerListener listener;
	/**
	 * One entry per constructor address, all on the default port; a port of 0 is replaced by the
	 * system's choice in register.
	 */
	private final Vector<Endpoint> endpoints = new Vector<Endpoint>(2);
	private HashMap<String, KeyHandler> handlers = new HashMap<String, KeyHandler>();
	
	public NioSocketServer(int defaultPortNo, InetAddress...addresses) {
		// OPTIONS is pre-registered, so it is answered even when no other handler was added.
		this.handlers.put("OPTIONS", new OptionsHandler());
		for(InetAddress addr : addresses) {
			endpoints.add(new Endpoint(addr, defaultPortNo));
		}
	}
	
	public NioSocketServer() {
		// A null address binds the wildcard address, so this form listens on all interfaces at
		// port 8888.
		this(8888, (InetAddress)null);
	}


    
    /**
     * Exact, case-sensitive match; null leads HttpConnection to answer 501.
     */
    public KeyHandler getHandler(String requestMethod) {
    	return handlers.get(requestMethod);
    }
    
    public void addHandler(String requestMethod, KeyHandler handler) {
    	handlers.put(requestMethod, handler);
    }


	private Endpoint firstEndpoint() {
		return endpoints.isEmpty() ? null : endpoints.firstElement();
	}
    
    public int getPort() {
    	Endpoint first = firstEndpoint();
    	return first == null ? 8888 : first.port;
    }
    
    public boolean isRunning() {
    	for(Endpoint endpoint : endpoints) {
    		if (endpoint.key != null && endpoint.key.isValid()) return true;
    	}
		return false;
	}

	public void setListener(ServerListener listener) {
		this.listener = listener;
	}

	public void closeSockets(boolean stopServer) {
		if (!stopServer && isRunning()) {
			while (!endpoints.isEmpty()) {
				Endpoint endpoint = endpoints.remove(0);
				SelectorThread.closeKey(endpoint.key);
				IdRegistry.unregister(endpoint.trackingId);
			}
			instance = null;
	    }
    }

    
    @Override
    public void onError(IOException e) {
        failure = e;
        Logger.getLogger(ServerNames.serverName).log(Level.SEVERE, "NioSocketServer.initException()", e);
        if (listener != null) {
            listener.onFailure(e, this);
        }
	}

    @Override
	public void process(SelectionKey key) {
	    try {
	        // Server socket activity means new connection
	        if (key.isAcceptable()) {
	        	ServerSocketChannel socket = (ServerSocketChannel) key.channel();
	            SocketChannel client = socket.accept();
	            client.configureBlocking(false);
	            // The client joins the listening socket's selector for reads and is processed at
	            // once, so bytes already arrived are read without waiting for another selection.
	            SelectionKey clientKey = client.register(key.selector(), SelectionKey.OP_READ);
	            HttpConnection connection = new HttpConnection(this);
	            clientKey.attach(connection);
				connection.process(clientKey);
	        }
	    } catch (IOException e) {
	        Logger.getLogger(ServerNames.serverName).severe("NioSocketServer.process() failed" + e);
	        SelectorThread.closeKey(key);
	    }
	}
	
	@Override
	public int getTraceId() {
		// MIN_VALUE makes IdRegistry.unregister do nothing when closeKey runs on a listening key.
		return Integer.MIN_VALUE;
	}

	@Override
	synchronized public void register(Selector selector)  {
		ServerSocketChannel serverChannel = null;
		try {
			int i = 0;
			for (; i < endpoints.size(); i++) {
			    serverChannel = selector.provider().openServerSocketChannel();
			    Endpoint endpoint = endpoints.get(i);
			    ServerSocket serverSocket = serverChannel.socket();
	            InetSocketAddress socketAddress = new InetSocketAddress(endpoint.address, endpoint.port);
				serverSocket.bind(socketAddress);
				// Port 0 asks the system for a free port; storing it lets getPort report the real
				// one.
				if (endpoint.port == 0) {
					endpoint.port = serverSocket.getLocalPort();
				}
		        // Register the server socket channel, indicating an interest in 
		        // accepting new connections
				serverChannel.configureBlocking(false);
			    endpoint.key = serverChannel.register(selector, SelectionKey.OP_ACCEPT, this);
			    endpoint.trackingId = IdRegistry.register("Server " + endpoint.address + ":" + endpoint.port);
			}
			if (listener != null) {
				listener.onStart(this);
			}
		} catch (IOException e) {
			// Closes the channel of the endpoint that failed before reporting the error.
			if (serverChannel != null) {
				try {
					serverChannel.close();
				} catch (IOException e1) {
				}
			}
			onError(e);
		}
		notify();
	}


    public void shutdown() {
        Logger.getLogger(ServerNames.serverName).info("NioSocketServer.shutdown()");
    	closeSockets(false);
    	if (listener != null) {
    		listener.onStop(this);
    	}
    }
    
	/**
	 * One listening address and port, with its selector key and trace id once registered.
	 */
	private static class Endpoint {
		private final InetAddress address;
		private int port;
		private SelectionKey key;
		private int trackingId;

		private Endpoint(InetAddress address, int port) {
			this.address = address;
			this.port = port;
		}
		
    }
	
	/**
	 * Handles OPTIONS requests by listing the methods available for a path.
	 */
	private class OptionsHandler implements KeyHandler {

		/**
		 * "*" lists every registered method; any other path lists only methods whose handler
		 * accepts it, and OPTIONS always qualifies.
		 */
		@Override
		public void handle(SelectionKey key, HttpConnection connection) {
			HttpRequest request = connection.getRequest();
			// A target that is no URI (getUri gives null) is listed by its raw path
			URI uri = request.getUri();
			String path = uri == null ? request.getPath() : uri.getPath();
			ArrayList<String> methods = new ArrayList<>(handlers.size());
			if (path.equals("*")) {
				methods.addAll(handlers.keySet());
			} else {
				for(String method : handlers.keySet()) {
					KeyHandler optionHandler = handlers.get(method);
					if (optionHandler.accepts(path)) {
						methods.add(method);
					}
				}
			}
			new OptionsResponse(methods).start(key, connection);
		}

		@Override
		public boolean accepts(String path) {
			return true;
		}
		
	}
}
