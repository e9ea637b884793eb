package com.lorsalor.util;

import com.lorsalor.filesystem.CancelableTask;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.ListScanListener;
import com.lorsalor.image.MediaType;
import com.lorsalor.j.image.MetaFileFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A task which scans directories for matching files
 *
 */
public class DirectoryScanTask extends CancelableTask {

    private final FileEntry[] roots;
    private final Pattern namePattern;
    private final ListScanListener listener;
    private final boolean recursive;
    private final int typeMask;
    private HashSet<Long> visitedIds;
    /**
     * Creates a task but doesn't start it
     * @param rootDirectories to search for content
     * @param nameFilter regex format, null for all
     * @param typeFilters null for all
     * @param recursive true to search all directories
     * @param listener to notify
     */
    public DirectoryScanTask(FileEntry[] rootDirectories, String nameFilter, List<MediaType> typeFilters, boolean recursive, ListScanListener listener) {
        super();
        this.roots = rootDirectories;
        // matches() below requires the whole name to match, not a substring.
        this.namePattern = nameFilter == null ? null : Pattern.compile(nameFilter);

        this.recursive = recursive;
        if (typeFilters == null || typeFilters.isEmpty()) {
            // -1 sets every bit, so all types pass.
            this.typeMask = -1;
        } else {
            int tempMask = 0;
            for (MediaType type : typeFilters) {
                // One bit per MediaType ordinal. The test below compares against type.getFlag(),
                // so that flag must use the same bit. The shift wraps for ordinals above 31.
                tempMask |= 1 << type.ordinal();
            }
            this.typeMask = tempMask;
        }

        this.listener = listener;

        // Only recursive scans track visited directories; otherwise visitedIds stays null.
        if (recursive)
            visitedIds = new HashSet<Long>();
    }

    /**
     * Walks the roots performing a directory list looking  for content
     */
    @Override
    public void run() {
        for (FileEntry root : roots) {
            scanDirectory(root);
        }
        // Completion is signalled with null parent and null entries.
        if (!isCancelled()) {
            setFinished(true);
            listener.onEntries(this, null, null);
        }
    }

    private void scanDirectory(FileEntry parent) {
        // Checked once per directory, so cancelling takes effect before the next directory is
        // listed, not during a listing.
        if (!running)
            return;
        FileEntry[] children;
        try {
            children = parent.list();
        } catch (IOException e) {
            // A directory that fails to list is reported and skipped, and the rest of the walk
            // continues.
            listener.onError(this, parent, e);
            return;
        }
        ArrayList<FileEntry> matches = new ArrayList<FileEntry>(children.length);
        ArrayList<FileEntry> subLater = null;
        for (FileEntry child : children) {
            if (child.isHidden())
                continue;
            if (child.isDirectory()) {
                Long id = child.getFingerprint();
                // Fingerprints keep a directory from being scanned twice. Archives are not
                // descended into.
                if (recursive && !child.isArchive() && !visitedIds.contains(id)) {
                    // getName() must be non-empty here, or charAt(0) throws.
                    if (child.getName().charAt(0) != '.') { // Omit hidden directories (e.g. .android_secure)
                        // Marked visited when queued, so a directory reached twice is scanned
                        // once.
                        visitedIds.add(id);
                        if (subLater == null)
                            subLater = new ArrayList<FileEntry>(4);
                        subLater.add(child);
                    }
                }
            } else {
                MediaType type = MetaFileFactory.getType(child);

                if (namePattern == null || namePattern.matcher(child.getName()).matches()) {
                    if ((typeMask & type.getFlag()) != 0) {
                        matches.add(child);
                    }
                }
            }
        }

        // A directory's files are reported before its subdirectories are scanned, giving a
        // depth-first, parent-first order.
        if (!matches.isEmpty()) {
            listener.onEntries(this, parent, matches);
            matches.clear();
        }
        if (subLater != null) {
            for (FileEntry subdir : subLater) {
                scanDirectory(subdir);
            }
        }
    }

}
