/*
 * Adds to DeviceInfo a check that the service list contains AVTransport, ConnectionManager and
 * RenderingControl, each at version 1; a missing service list counts as invalid.
 */
package com.lorsalor.upnp.device;

import java.util.HashSet;

public class MediaRendererInfo extends DeviceInfo {

	public boolean isValidRenderer() {
		boolean valid = false;
		if (serviceList != null) {
			HashSet<String> services = new HashSet<String>();
		    services.add("urn:schemas-upnp-org:service:AVTransport:1");
			services.add("urn:schemas-upnp-org:service:ConnectionManager:1");
			services.add("urn:schemas-upnp-org:service:RenderingControl:1");

			for (DeviceService service : serviceList) {
				services.remove(service.serviceType);
			}

			valid = services.isEmpty();
		}
		return valid;
	}
}
