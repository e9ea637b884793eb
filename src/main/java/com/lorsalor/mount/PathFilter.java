/*
 * Decides from its mount point path whether readMounts keeps an entry.
 */
package com.lorsalor.mount;

public interface PathFilter {
	public boolean accepts(String mountPoint);
}
