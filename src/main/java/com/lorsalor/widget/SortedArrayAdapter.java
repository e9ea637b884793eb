/*
 * Adapts an ArrayList to BaseAdapter and keeps the items ordered by an optional comparator. While
 * a comparator is set, addItem inserts and indexOf searches by binary search, so both depend on
 * the list staying sorted by it. setComparator re-sorts the list. shuffle removes the comparator,
 * randomises the order and returns the old comparator so a caller can restore it. Mutations lock
 * the instance monitor and call notifyDataSetChanged after releasing it.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * A simple implementation of BaseAdapter backed by an array list that
 * allows for sorting with items stored based on the provided {@link Comparator}.
 */
public abstract class SortedArrayAdapter<T> extends BaseAdapter implements ItemSource<T> {
    protected final ArrayList<T> items;
    private Comparator<? super T> comparator;
    private final Context context;

    public SortedArrayAdapter(Context context) {
        this.context = context;
        items = new ArrayList<T>();
    }

    public void clear() {
        synchronized (SortedArrayAdapter.this) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Adds an item to the list
     *
     * @param item
     */
    public void addItem(T item) {
        synchronized (SortedArrayAdapter.this) {
            if (comparator == null) {
                items.add(item);
            }
            else {
                // For a sorted list [1, 3, 5], adding 4 gives -3, and -(-3) - 1 = 2, so the result
                // is [1, 3, 4, 5].
                int index = Collections.binarySearch(items, item, comparator);
                if (index >= 0) {
                    // A match was found. Among equal elements, binarySearch may return any one of
                    // them, so the new item goes right after that one.
                    items.add(index + 1, item);
                }
                else {
                    items.add(-index - 1, item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean removeItem(T item) {
        final boolean removed;
        synchronized (SortedArrayAdapter.this) {
            removed = items.remove(item);
        }
        if (removed) {
            notifyDataSetChanged();
        }
        return removed;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    /**
     * Adds a list of items, dropping duplicates and ordering them with the
     * current comparator (or natural order if none is set).
     *
     * @param newItems
     */
    public void addAll(List<? extends T> newItems) {
        boolean changed;
        synchronized (SortedArrayAdapter.this) {
            int originalSize = items.size();
            // A null comparator means natural ordering, which needs Comparable items. Items that
            // compare as 0 count as duplicates even if equals says otherwise.
            TreeSet<T> set = new TreeSet<T>(comparator);
            set.addAll(items);
            set.addAll(newItems);
            items.clear();
            items.addAll(set);
            // Only a change in size counts: adding [b, c] to [a, b] gives 3 items, not 2, so
            // listeners are notified. If every new item is a duplicate, nothing is reported.
            changed = originalSize != items.size();
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }

    public void setComparator(Comparator<? super T> comparator) {
        synchronized (SortedArrayAdapter.this) {
            this.comparator = comparator;
            // A null comparator sorts by natural order.
            Collections.sort(items, this.comparator);
        }
        notifyDataSetChanged();
    }

    public Comparator<? super T> shuffle() {
        final Comparator<? super T> comparator;
        synchronized (SortedArrayAdapter.this) {
            comparator = this.comparator;
            this.comparator = null;
            // With the comparator cleared, addItem appends and indexOf falls back to a linear
            // search over the shuffled order.
            Collections.shuffle(items);
        }
        notifyDataSetChanged();
        return comparator;
    }

    /**
     * Uses the same monitor as the synchronized blocks. With a comparator set, a miss returns
     * -(insertion point) - 1 rather than -1, so callers must treat any negative value as absent.
     */
    public synchronized int indexOf(Object filter) {
        int index;
        if (comparator == null) {
            index = items.indexOf(filter);
        }
        else {
            index = -1;
            try {
                index = Collections.binarySearch(items, (T) filter, comparator);
            } catch (ClassCastException e) {
                // The filter may not be of type T; treat it as not found.
            }
        }
        return index;
    }

    public void swap(int indexA, int indexB) {
        // Both reads happen before the lock is taken, so a concurrent change between them and the
        // swap is not excluded.
        final T itemA = getItem(indexA);
        final T itemB = getItem(indexB);
        synchronized (SortedArrayAdapter.this) {
            items.set(indexB, itemA);
            items.set(indexA, itemB);
        }
        notifyDataSetChanged();
    }

    public void setItem(int index, T item) {
        synchronized (SortedArrayAdapter.this) {
            items.set(index, item);
        }
        notifyDataSetChanged();
    }

    @Override
    public T getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public int getSize() {
        return getCount();
    }
}
