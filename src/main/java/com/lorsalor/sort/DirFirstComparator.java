/*
 * Sorts listings so the parent item comes first, then other folders, then everything else. Folders
 * tie on case-insensitive name, while non-folders tie through a supplied fallback comparator; the
 * DIR_FIRST constant uses name order for every tie.
 */
package com.lorsalor.sort;

import com.lorsalor.filesystem.VirtualEntry;
import com.lorsalor.image.MediaType;
import com.lorsalor.j.image.MetaFile;

import java.util.Comparator;

/**
 * A comparator that sorts all folders to the top of a list.
 */
public class DirFirstComparator implements Comparator {
    public static final Comparator<MetaFile> DIR_FIRST = new Comparator<MetaFile>() {
        @Override
        public int compare(MetaFile o1, MetaFile o2) {
            return compareEntries(o1, o2);
        }

        public int compareEntries(MetaFile e1, MetaFile e2) {
            // Rank differences run from -2 to 2; a parent item (-1) against a file (1) gives -2,
            // so the parent comes first.
            int order = directoryRank(e1) - directoryRank(e2);
            if (order == 0) {
                order = e1.getName().compareToIgnoreCase(e2.getName());
            }
            return order;
        }
    };

    public static int directoryRank(MetaFile entry) {
        // Parent item ranks -1, any other folder 0, any non-folder 1.
        return entry.getType() == MediaType.DIR ?
                (VirtualEntry.isParentItem(entry) ? -1 : 0) : 1;
    }

    private final Comparator<MetaFile> fallback;

    public DirFirstComparator(Comparator<MetaFile> fallback) {
        // The fallback is only consulted when two non-folders tie, and is used without a null
        // check.
        this.fallback = fallback;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((MetaFile)o1, (MetaFile)o2);
    }

    public int compareEntries(MetaFile e1, MetaFile e2) {
        int order = directoryRank(e1) - directoryRank(e2);
        if (order == 0) {
            // Equal ranks mean both entries are folders or both are not, so testing e1 alone
            // decides the tie rule.
            if (e1.getType() == MediaType.DIR) {
                order = e1.getName().compareToIgnoreCase(e2.getName());
            } else {
                order = fallback.compare(e1, e2);
            }
        }
        return order;
    }
}
