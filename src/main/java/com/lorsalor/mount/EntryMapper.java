/*
 * Converts a parsed mount entry into a caller-chosen MountEntry subtype.
 */
package com.lorsalor.mount;

public interface EntryMapper<T extends MountEntry> {
	T map(MountEntry entry);
}
