/*
 * State variable description whose only collection field, allowedValueList, holds Strings. Its
 * range is a nested AllowedValueRange, and toString returns the name.
 */
package com.lorsalor.upnp.model;

import com.lorsalor.upnp.description.CollectionTypeProvider;

import java.util.ArrayList;

public class StateVariable implements CollectionTypeProvider {
	public String sendEvents;
	public String name;
	public String dataType;
	public String defaultValue;
	public AllowedValueRange allowedValueRange;
	public ArrayList<String> allowedValueList;
	@Override
	public Class<?> getCollectionType(String pFieldName) {
		return "allowedValueList".equals(pFieldName) ? String.class : null;
	}
	@Override
	public String toString() {
		return name;
	}
}
