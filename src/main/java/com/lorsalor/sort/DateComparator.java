/*
 * Orders media entries by date, earliest first, and breaks equal dates by name.
 */
package com.lorsalor.sort;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;

import java.util.Comparator;

public class DateComparator implements Comparator{
    public static final DateComparator INSTANCE = new DateComparator();

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments are cast to MetaFile, so any other type throws ClassCastException.
        return compareByDate((MetaFile)o1, (MetaFile)o2);
    }

    /**
     * Compare by date. Earliest date entries are presented first.
     */
    public int compareByDate(MetaFile entry1, MetaFile entry2) {
        final long date1;
        // A MediaFile supplies its own timestamp; any other entry falls back to its file's
        // last-modified time.
        if (entry1 instanceof MediaFile) {
            date1 = ((MediaFile)entry1).getTimestamp();
        } else {
            date1 = entry1.file.getLastModified();
        }
        final long date2;
        if (entry2 instanceof MediaFile) {
            date2 = ((MediaFile) entry2).getTimestamp();
        } else {
            date2 = entry2.file.getLastModified();
        }
        final int compare;
        // Comparing explicitly, not by subtracting, keeps widely apart long values from
        // overflowing the int result.
        if (date1 < date2) {
            compare = -1;
        } else if (date1 == date2) {
            // Ties use case-sensitive name order, so "Apple" sorts before "apple".
            compare = entry1.getName().compareTo(entry2.getName());
        } else {
            compare = 1;
        }
        return compare;
    }
}
