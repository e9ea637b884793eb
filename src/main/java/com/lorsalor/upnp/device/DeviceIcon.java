/*
 * Holds one device icon entry (MIME type, URL and pixel size); it declares no typed collection
 * properties.
 */
package com.lorsalor.upnp.device;

import com.lorsalor.upnp.description.CollectionTypeProvider;

import java.io.Serializable;

public class DeviceIcon implements CollectionTypeProvider, Serializable{
	private static final long serialVersionUID = -3900270231122671870L;

	public String mimetype;
    public String url;
    public int width;
	public int height;

	@Override
	public Class<?> getCollectionType(String property) {
		return null;
	}

}
