/*
 * FileEntry for paths reported by a search, linked by parent references up to one shared root
 * entry. Opening, listing, deleting and path resolution all go through the NmiManager proxy, which
 * addresses the entry by its canonical path. A creator turns a search path into a chain of
 * directory entries and reads further entries from a Parcel under that parent. Children are
 * queried once and then kept.
 */
package com.lorsalor.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.FilePaths;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class SearchEntry implements FileEntry {

    /**
     * Creates SearchEntry instances read from a Parcel under a common parent
     */
    public static class SearchEntryCreator implements Parcelable.Creator {
        private final SearchEntry parent;

        public SearchEntryCreator(SearchEntry parent) {
            this.parent = parent;
        }

        /**
         * Skips the first part from FilePaths.splitPath and adds a directory entry for each later
         * part, each with size and time zero. The separator alone leaves the root as parent.
         */
        public SearchEntryCreator(String search) {
            SearchEntry parent = getRoot();
            if (!search.equals(SEPARATOR)) {
                String[] pathParts = FilePaths.splitPath(search);
                for (int i = 1; i < pathParts.length; i++) {
                    parent = new SearchEntry(parent, pathParts[i], 0, 0, FILE_IS_DIR);
                }
            }
            this.parent = parent;
        }

        public SearchEntry getParent() {
            return parent;
        }

        /**
         * The fields are read in a fixed order: name, size, last modified, then one flags byte.
         */
        public SearchEntry readEntry(Parcel in) {
            final String name = in.readString();
            final long size = in.readLong();
            final long lastModified = in.readLong();
            final byte flags = in.readByte();
            return new SearchEntry(parent, name, size, lastModified, flags);
        }

        public SearchEntry[] newEntryArray(int size) {
            return new SearchEntry[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return readEntry(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newEntryArray(size);
        }
    }

    private static final byte FILE_IS_DIR = 1;
    private static SearchEntry root;
    /**
     * Created lazily under the class lock so every caller shares one root. Its name is the
     * separator and it has no parent.
     */
    public static synchronized SearchEntry getRoot() {
        if (root == null) {
            root = new SearchEntry(null, SEPARATOR,0,0, FILE_IS_DIR);
        }
        return root;
    }
    private SearchEntry parent;
    private final String name;
    private long size;
    private long lastModified;
    private final byte flags;
    private SearchEntry[] children;

    public SearchEntry(SearchEntry parent, String name, long length, long lastModified,
                       byte flags) {
        this.parent = parent;
        this.name = name;
        size = length;
        this.lastModified = lastModified;
        this.flags = flags;
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public FileChannel openReadChannel() throws IOException {
        try {
            // An IllegalArgumentException from building the channel is rethrown as an IOException,
            // so callers deal with one exception type.
            return new NmiFileChannel(this, NmiManager.getProxy());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCanonicalPath() {
        if (parent == null) {
            return name;
        }
        // Children of the root add no second separator, because the root's name is the separator.
        // Example: "a" under the root gives SEPARATOR + "a", and "b" under that gives SEPARATOR +
        // "a" + SEPARATOR + "b".
        if (parent == root) {
            return parent.getCanonicalPath() + name;
        }
        return parent.getCanonicalPath() + SEPARATOR + name;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public long getLength() {
        return size;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        // Bit 1 of the flags marks a directory.
        return (flags & FILE_IS_DIR) == FILE_IS_DIR;
    }

    @Override
    public void delete() throws IOException {
        try {
            NmiManager.getProxy().deleteEntry(getCanonicalPath());
            // Only after the remote delete succeeds are the size set to zero and the time set to
            // now, which also changes the fingerprint inputs.
            size = 0;
            lastModified = System.currentTimeMillis();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public FileEntry getParent() {
        return parent;
    }

    @Override
    public long getFingerprint() {
        long hash = name.hashCode();
        // XORs size, modification time and the name's hash shifted left 31 bits.
        return size ^ lastModified ^ (hash << 31);
    }

    @Override
    public synchronized FileEntry[] list() throws IOException {
        // The first call queries the proxy and caches the array, and later calls return that same
        // array. The method is synchronized so concurrent callers share a single query.
        if (children == null) {
            try {
                List<SearchEntry> entries = NmiManager.getProxy().query(this);
                SearchEntry[] array = new SearchEntry[entries.size()];
                entries.toArray(array);
                children = array;
            } catch (RemoteException e) {
                throw new IOException(e);
            }
        }
        return children;
    }

    @Override
    public FileEntry child(String name) throws IOException {
        throw new IOException("Not Supported");
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String toString() {
        return getCanonicalPath();
    }

    public String getResolvedPath() throws RemoteException, IOException {
        return NmiManager.getProxy().getProperty(getCanonicalPath());
    }
}
