/*
 * Action description: a name plus an argument list, reported to the description reader as holding
 * Argument elements. getArgument returns the first argument with a matching name, or null.
 */
package com.lorsalor.upnp.model;

import com.lorsalor.upnp.description.CollectionTypeProvider;

import java.util.ArrayList;

public class Action implements CollectionTypeProvider {
	public String name;
	public ArrayList<Argument> argumentList;
	@Override
	public Class<?> getCollectionType(String pFieldName) {
		return ("argumentList".equals(pFieldName)) ? Argument.class : null;
	}

	public Argument getArgument(String pName) {
		for(Argument arg:argumentList) {
			if(arg.name.equals(pName)) {
				return arg;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
