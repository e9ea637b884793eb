/*
 * Declares indexed read access: an item at a position, and the item count.
 */
package com.lorsalor.widget;

public interface ItemSource<T> {
    public T getItemAt(int position);
    public int getSize();
}
