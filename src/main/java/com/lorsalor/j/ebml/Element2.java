package com.lorsalor.j.ebml;

import java.util.Comparator;

public interface Element2 {
    public int getTagId ();
    /**
     * Orders by tag id, ascending. The parser sorts with it and binary-searches with it, so a
     * search key needs only getTagId.
     */
    final Comparator<Element2> BY_ID = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareById((Element2)o1, (Element2)o2);
        }
        public int compareById (Element2 e, Element2 o) {
            int left = e.getTagId(), right = o.getTagId();
            // Compares rather than subtracts, so large ids cannot overflow the result.
            return left < right ? -1 : left == right ? 0 : 1;
        }
    };

}
