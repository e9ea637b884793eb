/*
 * Declares a single refresh operation.
 */
package com.lorsalor.widget;

public interface Refreshable {
    public void refresh();
}
