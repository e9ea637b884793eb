/*
 * Base for parsed EBML element values that carry the element id. Each typed getter throws
 * UnsupportedOperationException unless a subclass overrides it, as RawValue does and SizedElement
 * does not.
 */
package com.lorsalor.j.ebml;

public abstract class ElementTag implements Element {
    public final int tagId;

    public ElementTag(int tagId) {
        this.tagId = tagId;
    }

    @Override
    public int getTagId(){
        return tagId;
    }
    public Number getNumber(){
        // override in subclass
        throw new UnsupportedOperationException();
    }
    public String getString(){
        // override in subclass
        throw new UnsupportedOperationException();
    }
    public long getDate(){
        // override in subclass
        throw new UnsupportedOperationException();
    }
}
