/*
 * Base for click listeners that keep a list's checked items and report changes to a
 * CheckedChangeListener. Subclasses call isDoubleTap to tell a quick second tap from a normal one,
 * and toggleItem to report whatever state the list holds after the click. As a DataSetObserver on
 * the adapter, it reports a cleared choice when the data becomes empty.
 */
package com.lorsalor.choice;

import android.database.DataSetObserver;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class ChoiceClickListener extends DataSetObserver
    implements AdapterView.OnItemClickListener {

    protected final AbsListView listView;
    protected final ChoiceModeHelper.CheckedChangeListener callback;
    /**
     * The adapter this observer is registered with; the list may have another one by now.
     */
    ListAdapter adapter;
    /**
     * Time of the last tap not counted as a double tap; zero until the first tap.
     */
    private long lastTapTime;

    protected ChoiceClickListener(AbsListView listView,
                                  ChoiceModeHelper.CheckedChangeListener callback) {
        this.listView = listView;
        this.callback = callback;
    }

    protected void onChoiceStart() {
    }

    protected boolean isDoubleTap() {
        boolean isDoubleTap = false;
        // Double taps are detected only when the callback can take onItemChoice; otherwise every
        // tap counts as a single tap.
        if (callback instanceof ChoiceModeHelper.ItemClickCallback) {
            long time = System.currentTimeMillis();
            // lastTapTime is not updated on a double tap, so a third quick tap is still timed from
            // the first one.
            if (time - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                isDoubleTap = true;
            } else {
                lastTapTime = time;
            }
        }
        return isDoubleTap;
    }

    protected void notifyItemClicked(int position) {
        //Notify of the choice
        ((ChoiceModeHelper.ItemClickCallback) callback).onItemChoice(position, listView);
    }

    protected void notifyIfEmpty() {
        if (ListViewCompat.getCheckedItemCount(listView) == 0) {
            callback.onChoiceCleared(listView);
        }
    }
    protected void toggleItem(int position) {
        // The list has already changed the item's state on click, so its current state picks the
        // callback.
        if (ListViewCompat.isItemChecked(listView, position)) {
            callback.onItemChecked(position, listView);
        } else {
            callback.onItemUnchecked(position, listView);
            notifyIfEmpty();
        }
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // The choice is reported cleared only when the list has no items left.
        if (listView.getCount() == 0) {
            notifyIfEmpty();
        }
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        if (listView.getCount() == 0) {
            notifyIfEmpty();
        }
    }
}
