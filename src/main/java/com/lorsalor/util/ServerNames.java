/*
 * Holds one shared, mutable server name string, "NioSocketServer" by default.
 */
package com.lorsalor.util;

public class ServerNames{
	public static String serverName = "NioSocketServer";
}
