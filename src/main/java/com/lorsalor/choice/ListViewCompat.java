package com.lorsalor.choice;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Compatibility Functions for ListView Management
 *
 * <ul>
 *     <li>GridView: Tag associate with Checked Item</li>
 *     <li>Honeycomb: Set/Restore Checked Items in ListView</li>
 *     <li>Default: Tag associate with Checked Item</li>
 * </ul>
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListViewCompat {

    /**
     * The view is ignored; only the SDK level decides. From API 11 AbsListView has the choice
     * methods. Below that, ListView's own methods or tag emulation are used.
     */
    private static boolean isChoiceSupported(AbsListView view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static ListAdapter getListAdapter(AbsListView view) {
        // Only reached on the tag-emulation path; a view that is not a GridView fails the cast.
        return ((GridView)view).getAdapter();
    }

    /**
     * In emulated single choice, the view's tag is the checked item, matched by identity against
     * adapter items. Returns INVALID_POSITION when there is no tag, no adapter or no match. A tag
     * with no match is cleared as a side effect.
     */
    private static int findTagPosition(AbsListView view) {
        int position = AbsListView.INVALID_POSITION;
        Object tag = view.getTag();
        if (tag != null) {
            ListAdapter adapter = getListAdapter(view);
            if (adapter != null) {
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (adapter.getItem(i) == tag) {
                        position = i;
                        break;
                    }
                }
                //If we can't find the tag, clear it
                if (position == ListView.INVALID_POSITION) {
                    view.setTag(null);
                }
            }
        }
        return position;
    }

    public static void clearChoices(AbsListView view) {
        if (isChoiceSupported(view)) {
            view.clearChoices();
        } else if (view instanceof ListView) {
            //In Pre-Honeycomb, the ListView clearChoices() handles clearing within the
            //ListView it's self
            ((ListView) view).clearChoices();
        } else {
            //clear the tag
            view.setTag(null);
        }
    }

    /**
     * value is ignored: the tag always becomes the item at position. So only one item is ever
     * marked, and it cannot be unmarked through this method.
     */
    protected static void setTagToItem(AbsListView view, int position, boolean value) {
        ListAdapter adapter = getListAdapter(view);
        if (adapter != null) {
            view.setTag(adapter.getItem(position));
        }
    }

    public static void setItemChecked(AbsListView view, int position, boolean value) {
        if (isChoiceSupported(view)) {
            view.setItemChecked(position, value);
        } else if (view instanceof ListView) {
            //Call the native version its pre Honeycomb and the ListView
            ((ListView) view).setItemChecked(position, value);
        } else {
            setTagToItem(view, position, value);
        }
    }

    /**
     * SparseBooleanArray keys are sorted ascending, so removal works down from the largest key and
     * stops at the first key below count. The array is modified in place. For example, keys {1, 5,
     * 9} with count 6 become {1, 5}. The null the platform gives in choice mode none stays null.
     */
    private static SparseBooleanArray trimCheckedAbove(SparseBooleanArray checked, int count) {
        while (checked != null && checked.size() > 0) {
            int key = checked.keyAt(checked.size() - 1);
            if (key < count) {
                break;
            }
            checked.delete(key);
        }
        return checked;
    }

    /**
     * Drops checked positions left over after the adapter shrank. The emulated path yields at most
     * one entry; a list in choice mode none gives null.
     */
    public static SparseBooleanArray getCheckedPositions(AbsListView view) {
        SparseBooleanArray checked;
        if (isChoiceSupported(view)) {
            //Trim the SparseBoolean Array in Honeycomb and above to match count
            checked = trimCheckedAbove(view.getCheckedItemPositions(), view.getCount());
        } else if (view instanceof ListView) {
            //Use the ListView's Checked Item, but trim out entries beyond the count
            checked = trimCheckedAbove(((ListView) view).getCheckedItemPositions(),
                view.getCount());
        } else {
            checked = new SparseBooleanArray();
            int position = findTagPosition(view);
            if (position != AbsListView.INVALID_POSITION) {
                checked.put(position, true);
            }
        }
        return checked;
    }

    /**
     * A pre-API-11 GridView reports single mode only while a GridSingleChoiceListener is attached.
     */
    public static int getChoiceMode(AbsListView view) {
        int mode;
        if (isChoiceSupported(view)) {
            mode = view.getChoiceMode();
        } else if (view instanceof ListView) {
            mode = ((ListView) view).getChoiceMode();
        } else if (view.getOnItemClickListener() instanceof GridSingleChoiceListener) {
            //In Pre-Honeycomb, we can set a choice click listener in the GridView
            //in order to simulate CHOICE_MODE_SINGLE
            mode = ListView.CHOICE_MODE_SINGLE;
        } else {
            mode = ListView.CHOICE_MODE_NONE;
        }
        return mode;
    }

    public static int getCheckedPosition(AbsListView view) {
        int result;
        if (isChoiceSupported(view)) {
            result = view.getCheckedItemPosition();
        } else if (view instanceof ListView) {
            result = ((ListView) view).getCheckedItemPosition();
        } else {
            result = findTagPosition(view);
        }
        return result;
    }

    /**
     * Only true entries are applied, and existing checks are not cleared first. A null array does
     * nothing.
     */
    public static void restoreCheckedItems(AbsListView view, SparseBooleanArray withChecked) {
        if (withChecked != null) {
            for (int i = 0; i < withChecked.size(); i++) {
                if (withChecked.valueAt(i)) {
                    setItemChecked(view, withChecked.keyAt(i), true);
                }
            }
        }
    }

    /**
     * Below API 11, a view that is not a ListView keeps its mode; GridView choice is emulated by
     * the click listener instead.
     */
    public static void setChoiceMode(AbsListView view, int mode) {
        if (isChoiceSupported(view)) {
            view.setChoiceMode(mode);
        } else if (view instanceof ListView) {
            ((ListView) view).setChoiceMode(mode);
        }
    }

    public static boolean isItemChecked(AbsListView view, int position) {
        boolean isChecked = false;
        if (isChoiceSupported(view)) {
            isChecked = view.isItemChecked(position);
        }  else if (view instanceof ListView) {
            isChecked = ((ListView) view).isItemChecked(position);
        } else {
            ListAdapter adapter = getListAdapter(view);
            // The item and the tag are compared by identity, not equals().
            if (adapter != null && adapter.getItem(position) == view.getTag()) {
                isChecked = true;
            }
        }
        return isChecked;
    }

    public static void setAdapter(AbsListView view, ListAdapter adapter) {
        // Casts so the call resolves on GridView or ListView. Any other view type is left
        // unchanged.
        if (view instanceof GridView) {
            ((GridView) view).setAdapter(adapter);
        } else if (view instanceof ListView) {
            ((ListView) view).setAdapter(adapter);
        }
    }

    public static int getCheckedItemCount(AbsListView view) {
        int checkedCount;
        if (isChoiceSupported(view)) {
            checkedCount = view.getCheckedItemCount();
        } else if (view instanceof ListView) {
            // Below API 11 the count is taken from the checked ids.
            checkedCount = ((ListView) view).getCheckedItemIds().length;
        } else {
            int position = findTagPosition(view);
            checkedCount = position == AbsListView.INVALID_POSITION ? 0 : 1;
        }
        return checkedCount;
    }
}
