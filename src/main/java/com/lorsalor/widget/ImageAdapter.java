/*
 * Base adapter for MetaFile items that shares one ImageMediator with its rows. Item ids are the
 * items' fingerprints, and findPositionById maps such an id back to a row. getOrCreateHolder
 * reuses a SubtitleRightView row or builds a new one bound to the mediator.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.view.View;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.thumbnail.SubtitleRightView;

public abstract class ImageAdapter<T extends MetaFile> extends SortedArrayAdapter<T>
{
    protected final ImageMediator mediator;
    public ImageAdapter(Context context,ImageMediator mediator)
    {
        super(context);
        this.mediator=mediator;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Ids come from each item's getFingerprint(). Positions past the end give -1.
     */
    @Override
    public long getItemId(int position)
    {
        return position<getCount() ? getItem(position).getFingerprint() : -1;
    }

    /**
     * Linear scan under the adapter's monitor. Duplicate fingerprints resolve to the lowest index,
     * and an unknown id gives -1.
     */
    public synchronized int findPositionById(long id)
    {
        for(int i = 0; i < items.size(); i++)
        {
            if(items.get(i).getFingerprint()==id)
            {
                return i;
            }
        }
        return -1;
    }

    protected SubtitleRightView getOrCreateHolder(View convertView)
    {
        final SubtitleRightView view;
        // Any other kind of recycled view is discarded rather than cast, so mixed row types in one
        // list stay safe here.
        if(convertView instanceof SubtitleRightView)
        {
            view=(SubtitleRightView)convertView;
        }
        else
        {
            view=new SubtitleRightView(getContext(),mediator);
        }
        return view;
    }
}
