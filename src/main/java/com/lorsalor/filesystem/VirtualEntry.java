/*
 * A directory-like FileEntry with no file behind it: a name, a VirtualEntryType, a fixed parent
 * and a fixed children array. File operations give neutral results (zero length, not existing, no
 * read channel). Its path comes from the names up its parent chain, and each instance gets a
 * sequence stamp that serves as its fingerprint.
 */
package com.lorsalor.filesystem;

import android.graphics.drawable.Drawable;

import com.lorsalor.j.image.MetaFile;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class VirtualEntry implements FileEntry, Comparable {

    /**
     * True only when the MetaFile's file is a VirtualEntry of type PARENT.
     */
    public static boolean isParentItem(MetaFile metaFile) {
        return metaFile.file instanceof VirtualEntry && ((VirtualEntry) metaFile.file).type == VirtualEntryType.PARENT;
    }

    public enum VirtualEntryType

    {
        ALL,
        ROOT,
        FILE_ROOT,
        PARENT,
        SEARCH,
        ARTIST_CAT,
        ALBUM_CAT,
        ARIST_ALBUM_CAT,
        ARTIST_SUBCAT,
        ARTIST_ALBUM_SUBCAT,
        ARTIST,
        ALBUM,
        NOW_PLAYING,
        PLAYLISTS
    }

    private final String name;
    private final VirtualEntryType type;

    private final FileEntry parent;
    private final VirtualEntry[] children;

    private final Object icon;
    private final long stamp;

    /**
     * Static counter that each constructor reads and increments, so stamps follow creation order
     * starting at 0.
     */
    private static long sequence;

    /**
     * The icon is kept as the Drawable class itself, not an instance.
     */
    public VirtualEntry(String name, FileEntry parent, VirtualEntryType type, VirtualEntry[] children, Class<? extends Drawable> icon) {
        this.name = name;
        this.type = type;
        stamp = sequence++;
        this.parent = parent;
        this.children = children;
        this.icon = icon;
    }

    @Override
    public FileChannel openReadChannel() throws IOException {
        // There is no content to read, so a read attempt always fails with IOException.
        throw new IOException("Not Supported");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCanonicalPath() {
        return FilePaths.getPath(this);
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void delete() {

    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public FileEntry getParent() {
        return parent;
    }


    @Override
    public FileEntry[] list() {
        // Returns the array given at construction as is, which may be null.
        return getChildren();
    }

    @Override
    public long getFingerprint() {
        return stamp;
    }

    public VirtualEntry[] getChildren() {
        return children;
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public FileEntry child(String name) {
        /**NOOP**/
        return null;
    }

    @Override
    public boolean exists() {
        // Reports not existing even though isDirectory is true.
        return false;
    }


    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof VirtualEntry) {
            final VirtualEntry o1 = (VirtualEntry) o;
            // Only name and type are compared, so entries with the same name and type but
            // different parents or children are equal; hashCode combines the same two fields.
            equal = name.equals(o1.name) && type.equals(o1.type);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + type.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Ordered by String.compareTo on names; a non-VirtualEntry argument throws
        // ClassCastException.
        return compareByName((VirtualEntry) o);
    }

    public int compareByName(VirtualEntry o) {
        return name.compareTo(o.name);
    }

    public Object getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
