package com.lorsalor.widget;

/**
 * Receives the new position each time the position changes.
 */
public interface PositionListener {
    public void onPositionChanged(int position);
}
