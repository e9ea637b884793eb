/*
 * Discovers UPnP devices over SSDP on each given IPv4 interface and keeps a map from device uuid
 * to its parsed description. Each new uuid triggers an asynchronous GET of its description URL.
 * onComplete binds that XML into a DeviceInfo subclass chosen by search type and notifies
 * DeviceListeners; byebye messages remove the entry and notify them again. start must run before
 * search or stop, since both use the addresses and search types it sets.
 */
package com.lorsalor.upnp.device;

import com.lorsalor.http.SelectorThread;
import com.lorsalor.upnp.description.DescriptionBinder;
import com.lorsalor.upnp.description.DescriptionParser;
import com.lorsalor.upnp.device.Ssdp.Response;
import com.lorsalor.http.client.async.AsyncHttpConnection;
import com.lorsalor.http.client.async.ConnectionListener;
import com.lorsalor.util.ServerNames;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceInfoManager implements ConnectionListener, Ssdp.Listener, Ssdp.SearchListener {

	public interface SearchDoneListener {
		public void onSearchFinished();
	}

	/**
	 * Maps an SSDP search type to the DeviceInfo subclass that onComplete instantiates; unlisted
	 * types get plain DeviceInfo.
	 */
	private final Map<String, Class<? extends DeviceInfo>> deviceClasses = new HashMap<String, Class<? extends DeviceInfo>>();
	private final HashMap<String, DeviceInfo> devices = new HashMap<String, DeviceInfo>(); //Null is performing a fetch
	private final ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>(2);

	//OnSearchDone management
	private SearchDoneListener searchDoneListener;
	private String[] searchTypes;
	/**
	 * Counts SSDP searches still running from the latest search call; each onSearchDone decrements
	 * it, and reaching zero fires searchDoneListener.
	 */
	private int pendingSearches;
	private Inet4Address[] addresses;

	public DeviceInfoManager() {
		deviceClasses.put("urn:schemas-upnp-org:device:MediaRenderer:1",
				MediaRendererInfo.class);
	}

	public void start(String searchType, Inet4Address ...iPv4Addresses) throws IOException {
		searchTypes = new String[] {searchType};
		addresses = iPv4Addresses;
		search(false, null);
	}

	public void addListener(DeviceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public boolean removeListener(DeviceListener listener) {
		listeners.remove(listener);
		boolean complete = listeners.isEmpty();
		if (complete) {
			// Removing the last listener stops discovery by detaching this manager from each open
			// Ssdp instance.
			stop();
		}
		return complete;
	}

	@Override
	public void onFound(Response ssdpResponse) {
		// The null placeholder makes repeat announcements for the same uuid skip a second fetch
		// while one is in flight or already stored.
		if (!devices.containsKey(ssdpResponse.uuid)) {
			devices.put(ssdpResponse.uuid, null);
			Logger.getLogger(ServerNames.serverName).info("Found server " + ssdpResponse);
			try {
				// The SSDP response is attached so that onComplete and onError can recover its
				// uuid and search type.
				AsyncHttpConnection connection = new AsyncHttpConnection(new URL(ssdpResponse.location), this, ssdpResponse);
				connection.setConnectTimeout(1000); //1s
				connection.setReadTimeout(3000); //3s

				connection.setMethod("GET");
				connection.addHeader("Cache-Control", "no-cache");
				connection.addHeader("Pragma", "no-cache");
				connection.addHeader("Accept", "text/xml, application/xml");
				connection.addHeader("User-Agent", "Android/1.0 UPnP/1.0");
				connection.setDoInput(true);
				SelectorThread.getInstance().enqueue(connection);
			} catch (IOException ioe) {
				Logger.getLogger(ServerNames.serverName).log(Level.FINE, "DeviceInfoManager.onFound() " + ssdpResponse, ioe);
			}
		}
	}

	@Override
	public void onByeBye(Response ssdpResponse) {
		DeviceInfo info;
		synchronized (devices) {
			// Only a finished fetch leaves a non-null info here. A byebye during a fetch therefore
			// removes the placeholder silently, and onComplete then discards its result.
			info = devices.remove(ssdpResponse.uuid);
		}
		if (info != null) {
			// A copy: a connected player leaves the list (removeListener) from its onDeviceRemoved.
			for (DeviceListener listener : new ArrayList<DeviceListener>(listeners)) {
				listener.onDeviceRemoved(info);
			}
		}
	}

	public void search(boolean clearCache, SearchDoneListener listener) throws IOException {
		searchDoneListener = listener;
		if (clearCache) {
			// Clearing lets already known devices be fetched and announced again when they answer.
			devices.clear();
		}
		pendingSearches = addresses.length;

		for (Inet4Address addr : addresses) {
			Ssdp ssdp = Ssdp.open(addr, searchTypes);
			ssdp.setListener(DeviceInfoManager.this);
			ssdp.search(this, searchTypes);
		}
	}

	public void stop() {
		for (Inet4Address addr : addresses) {
			Ssdp ssdp = Ssdp.find(addr);
			if (ssdp != null) {
				ssdp.setListener(null);
			};
		}
	}

	@Override
	public void onComplete(AsyncHttpConnection connection) {
		Response ssdpResponse = (Response) connection.getAttachment();
		// The search type selects the class; for example, the MediaRenderer:1 device type gives
		// MediaRendererInfo.
		Class<? extends DeviceInfo> infoClass = deviceClasses.get(ssdpResponse.searchType);
		if (infoClass == null) {
			infoClass = DeviceInfo.class;
		}
		DeviceInfo info;
		try {
			info = infoClass.newInstance();
		} catch (Exception e) {
			Logger.getLogger(ServerNames.serverName).log(Level.SEVERE, "DeviceInfoManager.asyncRequestComplete() creating DeviceInfo", e);
			return;
		}
		try {
			info.url = connection.getUrl();

			Element wrapper = DescriptionParser.parse(new ByteArrayInputStream(connection.getBodyArray()));
			if (wrapper != null) {
				NodeList deviceNodes = wrapper.getElementsByTagName("device");
				// Only the first device element in document order is bound.
				DescriptionBinder.bind(info, deviceNodes.item(0));

				// A description without a serviceList is stored and announced all the same.
				if (info.serviceList != null) {
					for (DeviceService service : info.serviceList) {
						// Each service gets the description URL as the base against which the SOAP
						// clients resolve controlURL, plus the local address of the connection
						// that fetched it.
						service.baseUrl = info.url;
						service.localInetAddress = connection.getLocalAddress();
					}
				}
			}

		} catch (IOException e) {
			// After a parse error the partly bound info is still stored and announced below.
			Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "DeviceInfoManager.asyncRequestComplet()", e);
		}

		// Save if not already removed
		synchronized (devices) {
			// If a byebye removed the uuid meanwhile, the result is dropped and no listener hears
			// of it.
			if (devices.containsKey(ssdpResponse.uuid)) {
				devices.put(ssdpResponse.uuid, info);
			} else {
				info = null;
			}
		}

		if (info != null) {
			for (DeviceListener listener : new ArrayList<DeviceListener>(listeners)) {
				listener.onDeviceAdded(info);
			}
		}
	}

	@Override
	public void onError(AsyncHttpConnection connection, IOException exception) {
		Logger.getLogger(ServerNames.serverName).log(Level.INFO, "DeviceInfoManager.asyncRequestFail() " + connection.getUrl() +
				" for type " + connection.getAttachment(), exception);
		// Removing the placeholder lets the next announcement of this uuid retry the fetch.
		devices.remove(((Response) connection.getAttachment()).uuid);
	}

	@Override
	public void onSearchDone() {
		pendingSearches--;
		if (pendingSearches == 0 && searchDoneListener != null) {
			searchDoneListener.onSearchFinished();
			searchDoneListener = null;
		}
	}

	public interface DeviceListener {
		public void onDeviceAdded(DeviceInfo info);
		public void onDeviceRemoved(DeviceInfo info);
	}
}
