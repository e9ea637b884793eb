package com.lorsalor.upnp.device;

import com.lorsalor.upnp.description.CollectionTypeProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Filled from a device description. getCollectionType tells the binder which element type each
 * list property holds.
 */
public class DeviceInfo implements CollectionTypeProvider {
	//Calculated information
	public URL url = null;

	public String friendlyName = null;
	public ArrayList<DeviceIcon> iconList = null;

	//From <device> element (Annex A)
	public String deviceType;
	public String UDN;
	public String modelName;
	public ArrayList<DeviceService> serviceList = null;

	@Override
	public Class<?> getCollectionType(String property) {
		if ("iconList".equals(property)) {
			return DeviceIcon.class;
		}
		if ("serviceList".equals(property)) {
			return DeviceService.class;
		}
		return null;
	}


	//Human Data Access Methods
	public String getFriendlierName() {
		String name = friendlyName;
		if (name != null) {
			// Returns the text inside the first parentheses, e.g. "Living Room (TV)" gives "TV". A
			// name without '(', or without a ')' after it, is returned unchanged, and null stays
			// null.
			int start = name.indexOf('(') + 1;
			if (start > 0) {
				int end = name.indexOf(')', start);
				if (end >= 0) {
					name = name.substring(start, end);
				}
			}
		}
		return name;
	}

	@Override
	public String toString() {
		return getFriendlierName();
	}

	public String getIconUrl(int iconSize) {
		DeviceIcon icon = null;
		//Pick the smallest icon at least iconSize high, else the tallest one
		if (iconList != null && !iconList.isEmpty()) {
			// E.g. with heights 32, 48 and 120, iconSize 40 picks 48 and iconSize 200 picks 120.
			// For equal heights, the later icon in the list wins.
			TreeMap<Integer, DeviceIcon> map = new TreeMap<Integer, DeviceIcon>();
			for (DeviceIcon di : iconList) {
				map.put(Integer.valueOf(di.height), di);
			}

			SortedMap<Integer, DeviceIcon> subMap;
			subMap = map.tailMap(iconSize);
			if (subMap.size() > 0) {
				icon = subMap.get(subMap.firstKey());
			} else {
				icon = map.get(map.lastKey());
			}
		}
		// Null when there is no icon list or it is empty.
		return icon == null ? null : icon.url;
	}

	public DeviceService getServiceSummary(String serviceName) {
	    DeviceService ds = null;
        // Returns the first service with exactly this type, or null, also without a service list.
        if (serviceList == null) {
            return null;
        }
        for (DeviceService serviceProps : serviceList) {
            if (serviceName.equals(serviceProps.serviceType)) {
                ds = serviceProps;
                break;
            }
        };
        return ds;
	}

	@Override
	public boolean equals(Object other) {
		// Distinct instances are equal only when they share a non-null UDN.
		return super.equals(other) ||
				(other instanceof DeviceInfo &&
				UDN != null && UDN.equals(((DeviceInfo)other).UDN));
	}
}
