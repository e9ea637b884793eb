package com.lorsalor.widget;

/**
 * Callbacks for when an ImageSlot is selected or deselected.
 */
public interface SelectionListener {
    public void onSelected(ImageSlot slot, boolean selectAnchor);
    public void onDeselected(ImageSlot slot, boolean selectAnchor);
}
