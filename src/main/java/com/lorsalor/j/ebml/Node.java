/*
 * Tree node that wraps one parsed element value. MatroskaParser fills its children for elements
 * whose definitions list wanted children, and lookups scan the children in order and return the
 * first match.
 */
package com.lorsalor.j.ebml;

import java.util.ArrayList;
import java.util.List;

public class Node implements Element {
    private final ElementTag value;
    List<Node> children = new ArrayList<>();

    public Node(ElementTag tag) {
        value = tag;
    }

    /**
     * Returns the first node with the id, or null when none matches, which includes an empty list.
     */
    public static Node find(List<Node> data, int tagId) {
        Node result = null;
        for (Node node : data) {
            if (node.getTagId() == tagId) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Only a RawValue holds bytes, so a node over a SizedElement gives null here and from
     * getString instead of throwing.
     */
    public Number getNumber() {
        return value instanceof RawValue ? ((RawValue)value).getNumber() : null;
    }
    public String getString() {
        return value instanceof RawValue ? ((RawValue)value).getString() : null;
    }

    public boolean hasChildren() {
        return children.size() != 0;
    }

    public Node[] getChildren() {
        return children.toArray(new Node[children.size()]);
    }

    @Override
    public int getTagId(){
        return value.getTagId();
    }
    public Node findChild(int tagId){
        return find(children, tagId);
    }
    /**
     * Returns the child's element value itself, which may be a SizedElement, or null when no child
     * has the id.
     */
    public ElementTag getValue(int tagId){
        Node node = findChild(tagId);
        return node == null ? null : node.value;
    }
    @Override
    public String toString() {
        // With useNames off the name is the id in hex. Children are appended recursively inside
        // brackets, separated by commas.
        String name = MatroskaParser.useNames ? MatroskaParser.elementNames().get(getTagId()) : Integer.toHexString(getTagId());
        StringBuilder sb = new StringBuilder(name);
        if (hasChildren()) {
            sb.append(" [");
            for (int i = 0; i < children.size(); i++) {
                Node child = children.get(i);
                if (i != 0) {
                    sb.append(',');
                }
                sb.append(child);
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
