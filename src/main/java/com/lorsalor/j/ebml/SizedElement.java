/*
 * Records an element by its id, the stream offset where its data starts (after the id and size
 * fields) and its data size, without holding its bytes.
 */
package com.lorsalor.j.ebml;

public class SizedElement extends ElementTag{
    public final long offset;
    public final long size;
    public SizedElement(int tagId, long offset, long size) {
        super(tagId);
        this.offset = offset;
        this.size = size;
    }

    @Override
    public String toString() {
        // The id, the offset and the size are all written in hex, and only the offset and the size
        // have a dash between them.
        return (MatroskaParser.useNames ? MatroskaParser.elementNames().get(tagId) : Integer.toHexString(tagId)) + Long.toHexString(offset) + "-" + Long.toHexString(size);
    }
}
