/*
 * Callback given a variable's name with its new and previous values.
 */
package com.lorsalor.upnp.model;

public interface VariableListener {
	void onVariableChanged(String pVariableName, String pNewValue, String pOldValue);
}
