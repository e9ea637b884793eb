/*
 * FileEntry backed by a java.io.File, with each query delegated to it. Listings go through
 * EntryFactory's current creator, optionally filtered by an EntryFilter through a FilenameFilter
 * adapter. Parent and child navigation wrap new File objects, and equality and hashing follow the
 * File.
 */
package com.lorsalor.filesystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class LocalFile implements FileEntry {


    /**
     * XOR of length, modification time and the name hash shifted left 31; the cast to long comes
     * before the shift, so no hash bits are lost. E.g. length 10, time 0 and hash 1 give 10 ^ (1L
     * << 31) = 2147483658.
     */
    public static long computeFingerprint(File file)
    {
        return file.length()^file.lastModified()^((long) file.getName().hashCode())<<31;
    }

    public File file;

    /**
     * A null file throws RuntimeException at once, so every method can rely on file being set.
     */
    protected LocalFile(File file) {
        if (file == null) {
            throw new RuntimeException("Null File");
        }
        this.file = file;
    }

    @Override
    public FileChannel openReadChannel() throws FileNotFoundException {
        return new RandomAccessFile(file, "r").getChannel();
    }

    public FileChannel openWriteChannel() throws IOException {
        // Missing parent directories are created first, because "rw" creates the file but not its
        // directories; mkdirs returning false ends in an IOException.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Failed to create parent directory " + file);
            }
        }
        return new RandomAccessFile(file, "rw").getChannel();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return file.isHidden();
    }

    @Override
    public void delete() throws IOException {
        // File.delete signals failure only by returning false, which becomes an IOException here.
        if (!this.file.delete()) {
            throw new IOException("Delete Failed " + getName());
        }
    }

    @Override
    public String getCanonicalPath() {
        String path;
        try {
            // Canonical resolution can fail with IOException; the absolute path is then returned,
            // so this method never throws.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        return path;
    }

    @Override
    public long getFingerprint() {
        return LocalFile.computeFingerprint(file);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    public LocalFile parentEntry() {
        final File parent = file.getParentFile();
        // A File with no parent, such as a filesystem root or a bare relative name, gives null,
        // which ends FilePaths.getPath's walk.
        return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public FileEntry getParent()
    {
        return parentEntry();
    }

    @Override
    public FileEntry[] list() {
        return listFiltered(null);
    }

    public FileEntry[] listFiltered(EntryFilter<FileEntry> entryFilter) {
        File[] files;
        // A non-directory passes null on, as does listFiles when it fails; the default creator
        // turns null into an empty array.
        if (file.isDirectory()) {
            if (entryFilter == null) {
                files = file.listFiles();
            } else {
                files = file.listFiles(new FilenameFilterAdapter(entryFilter));
            }
        } else files = null;
        return EntryFactory.getCreator().createAll(file, files);
    }


    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the wrapped Files are equal, matching hashCode.
        return o == this || ((o instanceof LocalFile) && file.equals(((LocalFile) o).file));
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public FileEntry child(String name) {
        return childFile(name);
    }

    public LocalFile childFile(String name) {
        return new LocalFile(new File(file, name));
    }

    /**
     * Lets an EntryFilter act as a FilenameFilter; the filter gets this LocalFile as its
     * directory, not the File that listFiles passes.
     */
    private class FilenameFilterAdapter implements FilenameFilter {
        private final EntryFilter<FileEntry> filter;

        private FilenameFilterAdapter(EntryFilter<FileEntry> filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filter.accept(LocalFile.this, filename);
        }
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String toString() {
        return file.getName();
    }

}
