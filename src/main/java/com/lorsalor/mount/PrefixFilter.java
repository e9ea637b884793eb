/*
 * Accepts mount points that start with any of the given prefixes.
 */
package com.lorsalor.mount;

public class PrefixFilter implements PathFilter {
	private final String[] prefixes;

	public PrefixFilter(String[] prefixes) {
		this.prefixes = prefixes;
	}

	@Override
	public boolean accepts(String mountPoint) {
		boolean result = false;
		// Stops at the first match; an empty array accepts nothing.
		for (String prefix : prefixes) {
		      if (mountPoint.startsWith(prefix)) {
		          result = true;
		          break;
		      }
		}
		return result;
	}
}
