/*
 * Holds one serviceList entry of a device description and fetches that service's SCPD on demand.
 * getServiceDetail caches the result under the object's lock. A fetch resolves SCPDURL against
 * baseUrl, parses the reply with DescriptionParser and binds it into a Service with
 * DescriptionBinder. A failed fetch is logged and leaves the cache null.
 */
package com.lorsalor.upnp.device;

import com.lorsalor.upnp.description.DescriptionBinder;
import com.lorsalor.upnp.description.DescriptionParser;
import com.lorsalor.upnp.model.Service;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * One service of a device description's serviceList. The URLs are relative to baseUrl.
 */
public class DeviceService {
	public String serviceType;
	public String serviceId;
	public String SCPDURL;
	public String controlURL;
	public String eventSubURL;

	/** The device description's URL, set by DeviceInfoManager. */
	public URL baseUrl;
	/** The local address that reached the device, set by DeviceInfoManager. */
	public InetAddress localInetAddress;

	private Service serviceDetail;

	/**
	 * The service description (SCPD), fetched on first use.
	 *
	 * @return the SCPD, or null when it cannot be fetched
	 */
	public Service getServiceDetail() {
		return getServiceDetail(false);
	}

	/**
	 * @param refresh fetch the SCPD again even if it is already known
	 * @return the SCPD, or null when it cannot be fetched
	 */
	public synchronized Service getServiceDetail(boolean refresh) {
		// A null result, whether from a failure or from unparsable XML, is not cached, so every
		// call retries until one succeeds.
		if (serviceDetail == null || refresh) {
			try {
				serviceDetail = fetchServiceDetail();
			} catch (IOException e) {
				Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "DeviceService.getServiceDetail() " + SCPDURL, e);
				serviceDetail = null;
			}
		}
		return serviceDetail;
	}

	private Service fetchServiceDetail() throws IOException {
		// baseUrl must be set first: with it null, a relative SCPDURL throws
		// MalformedURLException, which getServiceDetail logs.
		URL url = new URL(baseUrl, SCPDURL);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		try {
			http.setConnectTimeout(1000); //1s
			http.setReadTimeout(3000); //3s
			http.setUseCaches(false);
			http.setRequestProperty("Accept", "text/xml, application/xml");
			http.setRequestProperty("User-Agent", "Android/1.0 UPnP/1.0");
			int code = http.getResponseCode();
			// Any status other than 200 is thrown as an IOException and logged by
			// getServiceDetail.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " HTTP Response:" + code);
			}
			InputStream in = http.getInputStream();
			Element scpd = DescriptionParser.parse(in);
			// Reached only when parse returns; an IOException from parse skips this close, and
			// disconnect below still runs.
			in.close();
			if (scpd == null) {
				return null;
			}
			Service service = new Service();
			DescriptionBinder.bind(service, scpd);
			return service;
		} finally {
			// Runs on every path, including the early null return.
			http.disconnect();
		}
	}
}
