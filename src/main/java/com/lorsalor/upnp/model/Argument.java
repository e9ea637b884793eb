/*
 * Action argument: name, direction and related state variable as strings, with no collection
 * fields.
 */
package com.lorsalor.upnp.model;

import com.lorsalor.upnp.description.CollectionTypeProvider;

public class Argument implements CollectionTypeProvider {
	public String name;
	public String direction;
	public String relatedStateVariable;

	@Override
	public Class<?> getCollectionType(String pFieldName) {
		return null;
	}
}
