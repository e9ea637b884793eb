/*
 * Receives search results, either one entry or a list, and returns success.
 */
package com.lorsalor.listener;

import com.lorsalor.filesystem.FileEntry;

import java.util.List;

public interface SearchListener {
    boolean onEntry(FileEntry entry);
    boolean onEntries(List<? extends FileEntry> entries);
}
