package com.lorsalor.widget;

/**
 * Callbacks for when an ImageSlot is selected or its metadata changes.
 */
public interface SelectionListener {
    public void onSelected(ImageSlot slot, boolean isCenter);
    public void onMetadataChanged(ImageSlot slot, boolean isCenter);
}
