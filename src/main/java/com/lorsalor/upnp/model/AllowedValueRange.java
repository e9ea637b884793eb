/*
 * Numeric range of a state variable; unset bounds stay at the int extremes and step at
 * Integer.MIN_VALUE.
 */
package com.lorsalor.upnp.model;

import com.lorsalor.upnp.description.CollectionTypeProvider;

public class AllowedValueRange implements CollectionTypeProvider {
	public int minimum = Integer.MIN_VALUE;
	public int maximum = Integer.MAX_VALUE;
	public int step = Integer.MIN_VALUE;

	@Override
	public Class<?> getCollectionType(String pFieldName) {
		return null;
	}
}
