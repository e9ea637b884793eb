package com.lorsalor.sort;

import com.lorsalor.j.image.MetaFile;

import java.util.Comparator;

public class NameComparator implements Comparator {
    public static final NameComparator INSTANCE = new NameComparator();

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((MetaFile)o1, (MetaFile)o2);
    }

    /**
     * Compare by name. Smallest name is presented first. Case is ignored.
     */
    public int compareByName(MetaFile entry1, MetaFile entry2) {
        return entry1.getName().compareToIgnoreCase(entry2.getName());
    }
}
