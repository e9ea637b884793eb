package com.lorsalor.choice;

import android.database.DataSetObserver;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helper Functions for Supporting Choice
 *
 */
public class ChoiceModeHelper {

    /**
     * A callback that also implements this interface receives double-tap choices.
     */
    public static interface ItemClickCallback {
        /**
         * Called when an item is selected
         *
         * @param position Selected position
         * @param listView ListView under a selection
         */
        void onItemChoice(int position, AbsListView listView);
    }

    public static interface CheckedChangeListener {
        /**
         * Called when an Item has been unchecked
         *
         * @param position Position unchecked
         * @param listView ListView with the change
         */
        void onItemUnchecked(int position, AbsListView listView);

        /**
         * Called when an Item has been checked
         * @param position Position checked
         * @param listView ListView with the change
         */
        void onItemChecked(int position, AbsListView listView);

        /**
         * Called when all items have been unchecked
         * @param listView ListView with the change
         */
        void onChoiceCleared(AbsListView listView);
    }

    /**
     * Sets the Choice Mode of a ListView
     *
     * @param choiceMode supports CHOICE_MODE_NONE, CHOICE_MODE_SINGLE, CHOICE_MODE_MULTIPLE
     *                   and 16 for range selection
     * @param listView ListView to receive the mode
     */
    public static void setChoiceMode(int choiceMode, AbsListView listView,
                                     CheckedChangeListener callback) {
        // Mode 16 is range selection handled by RangeChoiceClickListener; it is not a framework
        // mode.
        final ChoiceClickListener listener;
        //In Pre Honeycomb, we need a GridViewSingleChoice Listener to support single choice
        //appearance
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && (listView instanceof GridView)) {
            switch (choiceMode) {
                case ListView.CHOICE_MODE_SINGLE:
                    listener = new GridSingleChoiceListener(listView, callback);
                    break;
                case ListView.CHOICE_MODE_NONE:
                    // A pre-API-11 GridView has no framework choice mode, so only the listener is
                    // removed.
                    detachChoiceListener(listView);
                    return;
                default:
                    throw new IllegalArgumentException("Unknown Choice Mode: " + choiceMode);
            }

        } else {
            switch (choiceMode) {
                case ListView.CHOICE_MODE_MULTIPLE:
                    listener = new MultipleChoiceClickListener(listView, callback);
                    break;
                case 16:
                    listener = new RangeChoiceClickListener(listView, callback);
                    break;
                case ListView.CHOICE_MODE_SINGLE:
                    listener = new SingleChoiceClickListener(listView, callback);
                    break;
                case ListView.CHOICE_MODE_NONE:
                    ListViewCompat.setChoiceMode(listView, ListView.CHOICE_MODE_NONE);
                    detachChoiceListener(listView);
                    return;
                default:
                    throw new IllegalArgumentException("Unknown Choice Mode: " + choiceMode);
            }
        }
        attachChoiceListener(listener, callback, listView);
    }

    /**
     * Attaches a ChoiceClickListener to a ListView
     *
     * @param listener Listener to attach
     * @param callback Callback to receive click notifications
     * @param listView to attach the listener
     */
    public static void attachChoiceListener(ChoiceClickListener listener,
                                            CheckedChangeListener callback,
                                            AbsListView listView) {
        // The adapter must be set before attaching. Detaching first unregisters any previous
        // listener's observer, so none is registered twice.
        ListAdapter adapter = listView.getAdapter();
        detachChoiceListener(listView);
        listView.setOnItemClickListener(listener);
        // The long-click listener is replaced only when the callback implements it.
        if (callback instanceof AdapterView.OnItemLongClickListener) {
            listView.setOnItemLongClickListener(
                (AdapterView.OnItemLongClickListener) callback);
        }
        //Only attach an observer if the listener Is a DataSet
        if (listener instanceof DataSetObserver) {
            if (adapter == null) {
                throw new RuntimeException("ListAdapter must be set");
            }
            listener.adapter = adapter;
            adapter.registerDataSetObserver(listener);
        }
        if (listener instanceof ChoiceClickListener) {
            // Runs last, so the choice mode is set only after the listeners are in place.
            listener.onChoiceStart();
        }
    }

    /**
     * Detaches a ChoiceClickListener to a ListView
     *
     * @param listView to detach the ChoiceClickListener
     */
    public static void detachChoiceListener(AbsListView listView) {
        AdapterView.OnItemClickListener onItemClickListener =
            listView.getOnItemClickListener();
        // Only a ChoiceClickListener is removed; other click listeners stay. The observer is
        // unregistered from the adapter it was registered with, even if the list has a new one.
        if (onItemClickListener instanceof ChoiceClickListener) {
            ListAdapter adapter = ((ChoiceClickListener) onItemClickListener).adapter;
            if (adapter != null) {
                adapter.unregisterDataSetObserver(
                    (ChoiceClickListener) onItemClickListener);
            }
            listView.setOnItemClickListener(null);
            listView.setOnItemLongClickListener(null);
        }
    }
}
