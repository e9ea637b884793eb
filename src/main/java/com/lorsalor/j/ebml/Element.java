/*
 * Gives EBML elements a tag id and one shared comparator over it, so element lists can be ordered
 * and searched by id alone.
 */
package com.lorsalor.j.ebml;

import java.util.Comparator;

public interface Element {
    public int getTagId ();
    /**
     * Orders by tag id, ascending. The parser sorts with it and binary-searches with it, so a
     * search key needs only getTagId.
     */
    final Comparator<Element> BY_ID = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator receives Objects, so each is cast to Element; anything else
            // throws ClassCastException.
            return compareById((Element)o1, (Element)o2);
        }
        public int compareById (Element e, Element o) {
            int left = e.getTagId(), right = o.getTagId();
            // Compares rather than subtracts, so large ids cannot overflow the result.
            return left < right ? -1 : left == right ? 0 : 1;
        }
    };

}
