package com.lorsalor.upnp.model;

import com.lorsalor.http.HttpResponse;
import com.lorsalor.upnp.device.DeviceService;
import com.lorsalor.http.client.HttpConnection;
import com.lorsalor.upnp.SessionConstants;
import com.lorsalor.upnp.event.EventManager;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * UPnP subscription.
 */
public class Subscription implements Runnable {
	/** Cache of the field values of the variables found on the remote service. */
	private HashMap<String, String> stateValues = new HashMap<String, String>();
	/** Listeners for UPnP events, this maps the variable name to the list of listeners */
	private HashMap<String, Vector<VariableListener>> eventListeners;
	/**
	 * Lease length requested in the TIMEOUT header; 1800 seconds is 30 minutes.
	 */
	private int timeoutSeconds = 1800;
	private long subscribedAt;
	private int timeoutMillis;
	private String sid;
	/**
	 * URL base for requests.
	 */
	private final URL eventUrlBase;
	private ScheduledExecutorService scheduler;
	private int failureCount;
	private final EventManager eventManager;
	private final DeviceService service;
	
	public Subscription(DeviceService pService, URL pBase, EventManager pEventManager) {
		service = pService;
		eventUrlBase = pBase;
		eventManager = pEventManager;
	}
	public InetAddress getLocalAddress() {
		return service.localInetAddress;
	}
	public void addListener(String pVariable, VariableListener pListener) {
		if(eventListeners == null) {
			eventListeners = new HashMap<String, Vector<VariableListener>>();
		}
		Vector<VariableListener> list = eventListeners.get(pVariable);
		if(list == null) {
			list = new Vector<VariableListener>(4);
			eventListeners.put(pVariable, list);
		}
		list.add(pListener);
	}
	
	public String getStateValue(String pField) {
		return getStateValue(0, pField);
	}
	/**
	 * pInstance is ignored, so all instances share one value per variable name.
	 */
	public String getStateValue(Integer pInstance, String pField) {
		return stateValues.get(pField);
	}
	public Integer getIntValue(String pField){
		return getIntValue(0, pField);
	}
	public Integer getIntValue(Integer pInstance, String pField){
		String val = getStateValue(pInstance, pField);
		// Null and the empty string both give null; non-numeric text throws NumberFormatException.
		return (val != null && !val.equals("")) ? Integer.valueOf(val) : null;
	}
	public void setStateValue(Integer pInstance, String pVariableName, String pValue) {
		String prevValue = stateValues.get(pVariableName);
		// Listeners are told only of changes. A first value, even a null one, always notifies,
		// with null as the old value.
		if(prevValue != null && prevValue.equals(pValue)) {
			// Same value, do nothing;
		} else {
			stateValues.put(pVariableName, pValue);
			if(eventListeners != null) {
				Vector<VariableListener> listeners = eventListeners.get(pVariableName);
				if(listeners != null) {
					for(VariableListener listener:listeners) {
						listener.onVariableChanged(pVariableName, pValue, prevValue);
					}
				}
			}
		}
	}
	public void setStateValues(Integer pInstance, Map<String,String> pValues) {
		for(Entry<String,String> entry:pValues.entrySet()) {
			setStateValue(pInstance, entry.getKey(), entry.getValue());
		}
	}
	public DeviceService getService() {
		return service;
	}
	/**
	 * Check the status of the subscription.
	 * @return  -1 if we need to renew, 0 if we need to subscribe, 1 if the subscription is good.
	 */
	public int getStatus() {
		// A subscribedAt of 0 means there is no subscription. Renewal is due from 1 s before the
		// lease ends, when run fires: with a 1800 s lease, once 1799000 ms have passed since
		// subscribedAt.
		return (sid == null || subscribedAt == 0) ? 0
				: ((System.currentTimeMillis() >= subscribedAt + timeoutMillis - 1000) ? -1 : 1);
	}
	private URL getEventUrl() throws MalformedURLException {
		return new URL(eventUrlBase, service.eventSubURL);
	}
	public int subscribe() {
		long start = System.currentTimeMillis();
		int ret = 0;
		// A return of 0 counts as a failure in run, which retries after 1 s.
		if(service.getServiceDetail() == null) {
			// No service description, not listening
			return 0;
		}
		HttpConnection c = null;
		try {
			InetAddress localAddress = service.localInetAddress;
			if(localAddress == null) {
				// No ip address, don't subscribe yet
				return 0;
			}
			URL url = getEventUrl();
			c = new HttpConnection(url);
			c.setMethod("SUBSCRIBE");
			c.addHeader("Cache-Control", "no-cache");
			c.addHeader("Connection", "Close");
			c.setHeader("User-Agent", "Android/1.0 UPnP/1.0");
			c.addHeader("NT", "upnp:event");
			// Each subscribe takes a fresh event path. Incoming events are matched by SID, not by
			// this path.
			c.addHeader("CALLBACK", "<http://" + localAddress.getHostAddress()
					+ ":" + eventManager.getPort() + eventManager.nextEventPath() + ">");
			c.addHeader("TIMEOUT", "Second-" + timeoutSeconds);
			if(c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				HttpResponse response = c.getResponseHeaders();
				// sid and subscribedAt are set before registering, so getStatus reports 1 once
				// events can be routed here.
				sid = response.getHeader(SessionConstants.SID);
				subscribedAt = System.currentTimeMillis();
				applyTimeout(response);
				eventManager.addSubscription(sid, this);
				ret = 1;
				Logger.getLogger(ServerNames.serverName).info("Subscribed: " + url + ": " +
						(System.currentTimeMillis() - start) + ": "
								+ timeoutMillis);
			} else {
				ret = 0;
				Logger.getLogger(ServerNames.serverName).warning("RemoteService.subscribe() failed " 
						+ c.getResponseCode() + " " + c.getResponseMessage());
			}
		} catch (IOException pEx) {
			Logger.getLogger(ServerNames.serverName).warning(pEx.toString());
			ret = 0;
		} finally {
			if(c != null) {
				c.disconnect();
			}
		}
		return ret;
	}
	/**
	 * A header of "Second-1800" gives 1800000 ms. Without the header, or with "Second-infinite", the
	 * requested lease is used.
	 */
	private void applyTimeout(HttpResponse pResponse) {
		String timeout = pResponse.getHeader("TIMEOUT");
		if(timeout == null || timeout.trim().equalsIgnoreCase("Second-infinite")) {
			timeoutMillis = timeoutSeconds * 1000;
		} else {
			timeoutMillis = Integer.parseInt(timeout.substring("Second-".length())) * 1000;
		}
	}
	public int renew() {
		int ret = 0;
		HttpConnection c;
		try {
			URL url = new URL(eventUrlBase, service.eventSubURL);
			c = new HttpConnection(url);
			c.setMethod("SUBSCRIBE");
			c.addHeader("Cache-Control", "no-cache");
			c.addHeader("Connection", "Close");
			c.addHeader(SessionConstants.SID, sid);
			c.addHeader("TIMEOUT", "Second-" + timeoutSeconds);
			int responseCode = c.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				subscribedAt = System.currentTimeMillis();
				applyTimeout(c.getResponseHeaders());
				ret = 1;
			} else {
				Logger.getLogger(ServerNames.serverName).warning("Renew Subscription Failed: " + c.getResponseCode());
				// 412 means the server no longer knows this SID. Clearing subscribedAt makes
				// getStatus return 0, so the next maintain subscribes afresh.
				if(responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
					subscribedAt = 0;
				}
				ret = 0;
			}
			c.disconnect();
		} catch (IOException pEx) {
			Logger.getLogger(ServerNames.serverName).warning("RemoteService.renew(): " + pEx.toString());
		}
		return ret;
	}
	public void unsubscribe() {
		if(sid != null) {
			try {
				HttpConnection c;
					URL url = new URL(eventUrlBase, service.eventSubURL);
					c = new HttpConnection(url);
					c.setMethod("UNSUBSCRIBE");
					c.addHeader("Cache-Control", "no-cache");
					c.addHeader("Connection", "Close");
					c.addHeader(SessionConstants.SID, sid);
					c.getResponseCode();
					c.disconnect();
			} catch (IOException pEx) {
				Logger.getLogger(ServerNames.serverName).warning(pEx.toString());
			} finally {
				// The local subscription is dropped even when the UNSUBSCRIBE request fails.
				removeSubscription();
			}
		}
	}

	/**
	 * Returns 1 when the subscription is current, otherwise the result of subscribe or renew.
	 */
	public int maintain() {
		int status = getStatus();
		if(status == 0) {
			// Need to subscribe
			status = subscribe();
		} else if(status == -1){
			// Need to renew
			status = renew();
		}
		return status;
	}
	/**
	 * Drops listeners and local state without sending UNSUBSCRIBE to the device.
	 */
	public void reset() {
		eventListeners = null;
		removeSubscription();
	}
	private void removeSubscription() {
		eventManager.removeSubscription(sid);
		sid = null;
		subscribedAt = 0;
	}
	/**
	 * Only "out" arguments are cached, keyed by their related state variable, so their listeners
	 * fire. Names the action does not declare are skipped.
	 */
	public void applyActionResult(String pName, Map<String, String> pArguments) {
		HashMap<String,String> outArgs = new HashMap<String,String>();
		Action action = service.getServiceDetail().getAction(pName);
		for(Entry<String,String> entry:pArguments.entrySet()) {
			Argument arg = action.getArgument(entry.getKey());
			if(arg != null && arg.direction.equals("out")) {
				outArgs.put(arg.relatedStateVariable, entry.getValue());
			}
		}
		setStateValues(Integer.valueOf(0), outArgs);
	}
	public boolean hasAction(String pName) {
		return service.getServiceDetail().getAction(pName) != null;
	}
	/**
	 * The scheduler is kept because run reschedules itself on it.
	 */
	public void start(ScheduledExecutorService pScheduler) {
		scheduler = pScheduler;
		pScheduler.execute(this);
	}
	/**
	 * Remote service maintenance method.  This is scheduled and will automatically renew itself or resubscribe
	 * as needed.  Should be executed periodically for each device being controlled.  Failure to call this periodically
	 * will result in service interruption.
	 */
	@Override
	public void run() {
		if(maintain() == 1) {
			failureCount = 0;
			// Renews 1 s before the lease ends; a 1800 s lease gives a 1799000 ms delay.
			scheduler.schedule(this, timeoutMillis - 1000, TimeUnit.MILLISECONDS);
		} else {
			// After three failures in a row the task is not rescheduled; only start resumes it.
			if(++failureCount < 3) {
				// We will reschedule with a small delay
				scheduler.schedule(this, 1000, TimeUnit.MILLISECONDS);
			} else {
				// Too many failures, drop the subscription.
				removeSubscription();
				Logger.getLogger(ServerNames.serverName).warning("UpnpPlayer.SubscriptionKeepAlive.maintainSubscription() too many failures.  Shutting down.");
			}
		}
	}
}
