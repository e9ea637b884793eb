/*
 * Common contract for real files and virtual entries: reading, listing, parent and child
 * navigation, and metadata. LocalFile backs it with a java.io.File, while VirtualEntry returns
 * fixed values and its given children; FilePaths walks entries through list, getName and
 * getParent.
 */
package com.lorsalor.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Interface for a file entry, either a local file or a virtual entry.
 */

public interface FileEntry {
    public final static String SEPARATOR = File.separator;

    public FileChannel openReadChannel() throws IOException;

    public FileEntry child(String name) throws IOException;

    public String getName();

    long getLastModified();

    public long getLength();

    public boolean isVirtual();

    public boolean isHidden();

    public void delete() throws IOException;

    public String getCanonicalPath();

    long getFingerprint();

    boolean isDirectory();

    FileEntry[] list() throws IOException;

    boolean isArchive();

    boolean exists();

    FileEntry getParent();

    @Override
    String toString();
}
