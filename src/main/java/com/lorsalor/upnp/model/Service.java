/*
 * Holds a parsed SCPD: DescriptionBinder fills the action list and the state table, using
 * getCollectionType to learn their item types, and the lookups below search them by name.
 */
package com.lorsalor.upnp.model;

import com.lorsalor.upnp.description.CollectionTypeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Service implements CollectionTypeProvider {
	public ArrayList<Action> actionList;
	public ArrayList<StateVariable> serviceStateTable;
	private HashMap<String, StateVariable> serviceVariableMap;

	@Override
	public Class<?> getCollectionType(String pFieldName) {
		// The names must match the field names exactly; a list field not named here is not bound.
		return ("actionList".equals(pFieldName)) ? Action.class
				: "serviceStateTable".equals(pFieldName) ? StateVariable.class
						: null;
	}

	/**
	 * Built once, on first call. Later changes to serviceStateTable are not reflected, and a
	 * duplicate name keeps the last entry.
	 */
	public Map<String, StateVariable> getServiceVariableMap() {
		if (serviceVariableMap == null) {
			serviceVariableMap = new HashMap<String, StateVariable>();
			// Throws NullPointerException when serviceStateTable is null, for example when the
			// SCPD had no such element.
			for (StateVariable variable : serviceStateTable) {
				serviceVariableMap.put(variable.name, variable);
			}
		}
		return serviceVariableMap;
	}

	/**
	 * First action with exactly this name, or null.
	 */
	public Action getAction(String pName) {
		// Throws NullPointerException when actionList is null, just as the state table does in
		// getServiceVariableMap.
		for (Action action : actionList) {
			// pName must not be null; an action whose name is null never matches.
			if (pName.equals(action.name)) {
				return action;
			}
		}
		return null;
	}
	
	public String toString() {
		return actionList.toString();
	}
}
