/*
 * Accepts or rejects a listed name, given the directory entry holding it.
 */
package com.lorsalor.filesystem;

public interface EntryFilter<T extends FileEntry> {

    public boolean accept(T dir, String filename);
}
