/*
 * Range selection on a multiple-choice list. The first tap toggles an item and makes it the
 * anchor, with its new state as the target. The next tap toggles its own item, then sets every
 * position from the anchor to that tap to the target state, reporting each change, and clears the
 * anchor. A double tap clears the anchor and reports an item choice.
 */
package com.lorsalor.choice;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class RangeChoiceClickListener extends ChoiceClickListener {

    /**
     * Integer.MIN_VALUE means no anchor is set.
     */
    private int anchorPosition = Integer.MIN_VALUE;
    private boolean targetChecked;

    public RangeChoiceClickListener(AbsListView listView,
                                    ChoiceModeHelper.CheckedChangeListener callback) {
        super(listView, callback);
    }

    @Override
    protected void onChoiceStart() {
        ListViewCompat.setChoiceMode(listView, ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isDoubleTap()) {
            anchorPosition = Integer.MIN_VALUE;
            toggleItem(position);
            notifyItemClicked(position);
        } else {
            toggleItem(position);
            if (anchorPosition == Integer.MIN_VALUE
                || anchorPosition >= listView.getCount()) {
                anchorPosition = position;
                targetChecked = ListViewCompat.isItemChecked(listView, position);
            } else {
                // Example: anchor 2 and tap 5 give increment 1 and end 6, so positions 2 to 5 are
                // visited. Anchor 5 and tap 2 walk down from 5 to 2.
                final int increment = anchorPosition < position ? 1 : -1;
                final int end = position + increment;
                int index = anchorPosition;
                do {
                    // Only positions not already in the target state are changed, so no position
                    // gets a second callback.
                    if (ListViewCompat.isItemChecked(listView, index) != targetChecked) {
                        ListViewCompat.setItemChecked(listView, index, targetChecked);
                        if (targetChecked) {
                            callback.onItemChecked(index, listView);
                        } else {
                            callback.onItemUnchecked(index, listView);
                        }
                    }
                    index += increment;
                    // Stops when the index runs past the last item.
                    if (index >= listView.getCount()) {
                        break;
                    }
                } while (index != end);
                if (!targetChecked) {
                    notifyIfEmpty();
                }
                anchorPosition = Integer.MIN_VALUE;

            }
        }
    }
}
