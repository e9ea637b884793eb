/*
 * Serves incoming event notification requests and hands out callback paths for new subscriptions.
 * Subscriptions are stored and removed by SID; each request is routed to a new NotifyHandler for
 * the subscription matching its SID header.
 */
package com.lorsalor.upnp.event;

import com.lorsalor.http.HttpConnection;
import com.lorsalor.http.NioSocketServer;
import com.lorsalor.http.handler.KeyHandler;
import com.lorsalor.upnp.SessionConstants;
import com.lorsalor.upnp.model.Subscription;

import java.nio.channels.SelectionKey;
import java.util.HashMap;

/**
 * This is the HTTP server implementation for events.
 *
 */
public class EventManager implements KeyHandler {
	public String eventBasePath = "/upnp/eventing/";
	private int subscriptionCounter;
	private NioSocketServer server;
	private HashMap<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	
	public EventManager(NioSocketServer pServer) {
		server = pServer;
	}
	
	public int getPort() {
		return server.getPort();
	}
	public String nextEventPath() {
		// Post-increment gives each call a new path: the first call returns the base plus 0, the
		// next plus 1.
		return eventBasePath + subscriptionCounter++;
	}
	public void addSubscription(String pSid, Subscription pSubscription) {
		subscriptions.put(pSid, pSubscription);
	}
	public void removeSubscription(String pSid) {
		subscriptions.remove(pSid);
	}

	@Override
	public boolean accepts(String pPath) {
		// Every path is accepted, so any request reaching this server is treated as a
		// notification.
		return true;
	}

	@Override
	public void handle(SelectionKey pKey, HttpConnection pConnection) {
		String sid = pConnection.getRequest().getHeader(SessionConstants.SID);
		// A missing or unknown SID yields a null subscription, which NotifyHandler answers with
		// Precondition Failed.
		new NotifyHandler(subscriptions.get(sid)).start(pKey, pConnection);
	}
}
