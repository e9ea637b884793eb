/*
 * Turns java.io.File objects into LocalFile entries through a static EntryCreator. wrap handles
 * one file, and LocalFile.listFiltered passes directory listings to getCreator().createAll.
 */
package com.lorsalor.filesystem;

import java.io.File;

/**
 * Creates LocalFile entries from Files through the current EntryCreator.
 */
public class EntryFactory {

    public interface EntryCreator {
        /**
         * Shared zero-length result, so empty listings allocate no new array.
         */
        LocalFile[] EMPTY = new LocalFile[0];

        LocalFile create(File file);

        LocalFile[] createAll(File parent, File[] files);
    }

    public final static EntryCreator DEFAULT_CREATOR = new EntryCreator() {

        @Override
        public LocalFile create(File file) {
            return new LocalFile(file);
        }

        @Override
        public LocalFile[] createAll(File parentDir, File[] files) {
            final LocalFile[] fileEntries;
            // A null array (not a directory, or a failed listing) and an empty one both give
            // EMPTY; parentDir is not read.
            if (files == null || files.length == 0) {
                fileEntries = EMPTY;
            } else {
                fileEntries = toEntries(files);
            }
            return fileEntries;
        }
    };

    private static EntryCreator creator = DEFAULT_CREATOR;

    /**
     * Wraps each file in array order; files must not be null.
     */
    public static LocalFile[] toEntries(File[] files) {
        LocalFile[] handleEntries = new LocalFile[files.length];
        for (int i = 0; i < files.length; i++) {
            handleEntries[i] = new LocalFile(files[i]);
        }
        return handleEntries;
    }

    public static EntryCreator getCreator() {
        return creator;
    }

    public static LocalFile wrap(File f) {
        return creator.create(f);
    }
}
