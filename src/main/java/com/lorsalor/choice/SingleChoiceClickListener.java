/*
 * Single-choice listener: it switches the list to single choice mode when started. A tap lets the
 * list check the item and reports it through toggleItem. A quick second tap reports onItemChoice
 * instead.
 */
package com.lorsalor.choice;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class SingleChoiceClickListener extends ChoiceClickListener {

    protected SingleChoiceClickListener(AbsListView listView,
                                        ChoiceModeHelper.CheckedChangeListener callback) {
        super(listView, callback);
    }

    @Override
    protected void onChoiceStart() {
        ListViewCompat.setChoiceMode(listView, ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isDoubleTap()) {
            notifyItemClicked(position);
        } else {
            toggleItem(position);
        }
    }
}
