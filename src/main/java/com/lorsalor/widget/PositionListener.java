package com.lorsalor.widget;

/**
 * Receives the new offset each time the position changes.
 */
public interface PositionListener {
    public void onPositionChanged(int offset);
}
