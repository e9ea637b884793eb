/*
 * Multiple-choice listener: it puts the list in multiple choice mode when started, and a single
 * tap toggles the item through toggleItem.
 */
package com.lorsalor.choice;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class MultipleChoiceClickListener extends ChoiceClickListener {

    public MultipleChoiceClickListener(AbsListView listView,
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
            //Report a checked item before notifying of the choice
            if (ListViewCompat.isItemChecked(listView, position)) {
                toggleItem(position);
            }
            notifyItemClicked(position);
        } else {
            toggleItem(position);
        }
    }
}
