package com.lorsalor.j.ebml;

/**
 * A schema entry for the parser. Children are matched inside the element, and flags decide how a
 * match is kept.
 */
public class TagDef implements Element {
    /**
     * Leaf definitions with no flags, one for each id.
     */
    public static final TagDef[] ofIds(int... ids) {
        TagDef[] array = new TagDef[ids.length];
        for (int s = 0; s < ids.length; s++) {
            array[s] = new TagDef(ids[s]);
        }
        return array;
    }

    public final int tagId;
    final TagDef[] children;
    private final int flags;

    public TagDef(int tagId, TagDef... children) {
        this(tagId, 0, children);
    }
    public TagDef (int tagId, int flags, TagDef...children){
        this.tagId = tagId;
        this.flags = flags;
        this.children = children;
    }

    @Override
    public int getTagId (){
        return tagId;
    }
    public boolean hasChildren() {
        return children != null && children.length != 0;
    }
    // flag bit 1
    public boolean isPositionOnly(){
        // Such an element is recorded by offset and size instead of being read into memory.
        return (flags & 1) == 1;
    }
    // flag bit 2
    public boolean isRepeatable(){
        // A repeatable element stays in the search list after a match, so every repeat of it is
        // parsed.
        return (flags & 2) == 2;
    }

    @Override
    public String toString() {
        return MatroskaParser.useNames ? MatroskaParser.elementNames().get(tagId) : Integer.toHexString(tagId);
    }

}
