/*
 * Names each connection or listening socket by an increasing integer id, with its registration
 * time, for tracing.
 */
package com.lorsalor.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static support flow tracing.
 * 
 *
 */
public class IdRegistry {
	private static int nextId = 0;
	private static Map<Integer, String> names = Collections.synchronizedMap(new HashMap<Integer, String>());
	private static Map<Integer, Long> timestamps = new HashMap<Integer, Long>();
	
	public static int register(String name) {
		int id = nextId++;
		names.put(id, name);
		timestamps.put(id, System.currentTimeMillis());
		return id;
	}

	public static void setName(int id, String name) {
		names.put(id, name);
	}

	public static void unregister(int id) {
		// Integer.MIN_VALUE is the trace id the server reports for itself and is never registered,
		// so it is skipped.
		if (id != Integer.MIN_VALUE) {
			names.remove(id);
			timestamps.remove(id);
		}
	}

}
