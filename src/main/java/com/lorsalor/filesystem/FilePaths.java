/*
 * Path helpers over FileEntry trees. getPath builds a separator-joined path by walking getParent
 * up to the root. findEntry splits a path and descends from a root through list(), matching each
 * part by name regardless of case. indexOfName finds a name in an array that is already listed.
 */
package com.lorsalor.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;

public class FilePaths {

    public static Charset UTF16_CHARSET = Charset.forName("UTF-16LE");
    public static CharsetDecoder decoder = UTF16_CHARSET.newDecoder();

    /**
     * Names are gathered leaf to root, reversed, and the root's name replaced by "" so the result
     * starts with a separator; with '/' as separator, root R, then a, then b gives "/a/b". A lone
     * entry keeps its own name, and the trailing separator is trimmed unless the result is one
     * char long.
     */
    public static String getPath(FileEntry fileEntry) {
        final ArrayList<String> paths = new ArrayList<String>(10);
        FileEntry testEntry = fileEntry;
        while (testEntry != null) {
            paths.add(testEntry.getName());
            testEntry = testEntry.getParent();
        }
        Collections.reverse(paths);
        if (paths.size() > 1) {
            paths.set(0, "");
        }
        StringBuilder sb = new StringBuilder();
        for (String str : paths) {
            sb.append(str);
            sb.append(File.separatorChar);
        }
        final int length = sb.length();
        if (length > 1)
            sb.setLength(length - 1);
        return sb.toString();
    }

    /**
     * Splits a path on the platform file separator.
     */
    public static String[] splitPath(String filePath) {
        // A backslash must be escaped for the regex split, while "/" needs no escaping.
        if (File.separatorChar == '\\') {
            return filePath.split("\\\\");
        }
        return filePath.split(File.separator);
    }


    public static <T extends FileEntry> T findEntry(T root, String filePath) throws IOException {
        final String[] parts = splitPath(filePath);
        int pathStart = 0;
        // A leading separator yields an empty first part ("/a/b" gives "", "a", "b"), which is
        // skipped. An empty path, or the separator alone (which splits to no parts), leaves no
        // parts and returns null.
        if (parts.length > 0 && parts[0].length() == 0) {
            pathStart = 1;
        }
        return pathStart < parts.length ? findEntryParts(root, parts, pathStart) : null;
    }

    /**
     * Returns the first matching index, or -1 when entries is null or no name matches.
     */
    public static int indexOfName(FileEntry[] entries, String name, boolean caseSensitive) {
        if (entries != null) {
            int i = 0;
            if (caseSensitive) {
                for (; i < entries.length; i++) {
                    if (name.equals(entries[i].getName())) {
                        return i;
                    }
                }
            } else {
                for (; i < entries.length; i++) {
                    if (name.equalsIgnoreCase(entries[i].getName())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Lists current and takes the first entry whose name equals parts[index] ignoring case,
     * returning it at the last part or recursing into it otherwise; later entries with the same
     * name are never tried, and a miss at any level gives null.
     */
    public static <T extends FileEntry> T findEntryParts(T current, String[] parts, int index) throws IOException {
        FileEntry entry = null;
        final FileEntry[] entries = current.list();

        String part = parts[index];
        for (FileEntry testEntry : entries) {
            if (part.equalsIgnoreCase(testEntry.getName())) {
                if (index == (parts.length - 1)) {
                    entry = testEntry;
                } else
                    entry = findEntryParts(testEntry, parts, index + 1);
                break;
            }
        }
        return (T) entry;
    }
}
