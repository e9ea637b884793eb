package com.lorsalor.util;

import java.util.Comparator;

/**
 * Orders null before every non-null value; non-null values use their natural order.
 */
public class NullSafeComparator<T extends Comparable> implements Comparator{
    @Override
    public int compare(Object left, Object right){
        // Unchecked casts: an argument that is not a T fails with ClassCastException at compareTo.
        T leftT=(T)left;
        T rightT=(T)right;
        return compareNullSafe(leftT, rightT);
    }
    /**
     * @param left value to compare with right
     * @param right value to compare with left
     * @return 0 same, negative if left is less than right, positive if left is greater than right
     */
    public int compareNullSafe(T left, T right){
        if (left==null){
            if (right==null) return 0;
            return -1; // null is less
        }
        if (right==null){
            if (left==null) return 0;
            return 1; // left is greater
        }
        // left and right is non null
        return left.compareTo(right);
    }
}
