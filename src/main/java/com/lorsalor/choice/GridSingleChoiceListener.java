/*
 * Emulates single choice on a grid. A tap stores the tapped adapter item as the grid's tag,
 * unchecks any checked child view and checks the tapped view, then reports the item checked. A
 * double tap reports an item choice instead.
 */
package com.lorsalor.choice;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;

/**
 * GridSingleChoiceListener emulates CHOICE_MODE_SINGLE on a GridView before Honeycomb
 */
public class GridSingleChoiceListener extends ChoiceClickListener {

    public GridSingleChoiceListener(AbsListView listView, ChoiceModeHelper.CheckedChangeListener callback) {
        super(listView, callback);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isDoubleTap()) {
            notifyItemClicked(position);
        } else {
            // The tag holds the adapter item itself, and ListViewCompat later finds the checked
            // position by matching it by identity.
            ListViewCompat.setTagToItem((AbsListView) parent, position, true);
            if (view instanceof Checkable) {
                //Uncheck Other Views
                for (int i = 0, length = parent.getChildCount(); i < length; i++) {
                    if (parent.getChildAt(i) instanceof Checkable) {
                        Checkable child = (Checkable) parent.getChildAt(i);
                        if (child.isChecked()) {
                            child.setChecked(false);
                        }
                    }
                }
                //Check this view
                ((Checkable) view).setChecked(true);
            }
            // Reported even if the item was already checked; the previous item gets no unchecked
            // callback.
            callback.onItemChecked(position, listView);
        }
    }
}
