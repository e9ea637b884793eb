/*
 * Declares the kind of Source that can hand out a second reader over the same bytes.
 */
package com.lorsalor.image;

/**
 * A buffer for bytes used to parse metadata with the ability to make a copy
 * for parsing subsets of the data.
 *
 * The returned instance is only valid until {@link #copy()} is invoked again.
 */
public interface CopyableSource extends Source {
    CopyableSource copy();
}
