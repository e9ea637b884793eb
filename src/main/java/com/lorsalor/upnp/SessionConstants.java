/*
 * Holds the text "SID" in lower case, computed at class initialization.
 */
package com.lorsalor.upnp;

public interface SessionConstants{
	public static final String SID = "SID".toLowerCase();
}
