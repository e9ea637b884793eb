/*
 * Ties an ImageMediator to a SortedArrayAdapter so the three image holders follow changes in the
 * list. setDataSource moves one DataSetObserver from the old adapter to the new one. On every
 * change or invalidation the observer does one of three things. It clears the position when the
 * list shrank below it, follows the centre file to its new index when another item now sits there,
 * or otherwise rebuilds the holders in place.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.database.DataSetObserver;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;

public class AdapterImageMediator extends ImageMediator
{
    public AdapterImageMediator(Context context) {
        super(context);
    }

    @Override
    public void setDataSource(ItemSource<? extends MetaFile> mediaSource)
    {
        if(!(mediaSource instanceof SortedArrayAdapter))
        {
            throw new IllegalArgumentException("Must be instance of " + SortedArrayAdapter.class.getName());
        }

        // The old source is unregistered before super replaces mediaSource, because afterwards the
        // only reference to it is gone and it would keep calling adapterObserver.
        final SortedArrayAdapter<? extends MetaFile> adapter = (SortedArrayAdapter) mediaSource;
        if(this.mediaSource!=null)
        {
            ((SortedArrayAdapter) this.mediaSource).unregisterDataSetObserver(adapterObserver);
        }
        super.setDataSource(mediaSource);
        adapter.registerDataSetObserver(adapterObserver);
    }

    private DataSetObserver adapterObserver=new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            onDataChanged();
        }

        @Override
        public void onInvalidated()
        {
            onDataChanged();
        }

        private void onDataChanged()
        {
            final ImageSlot slot=getActiveLoader();
            // Example: the list drops from 10 items to 4 while position is 6. Integer.MAX_VALUE
            // then means no position, and setPosition releases every holder.
            if(position>=mediaSource.getSize())
            {
                setPosition(Integer.MAX_VALUE);
            }
            else if(slot!=null && mediaSource.getItemAt(position) != slot.getSource())
            {
                final MediaFile file=(MediaFile)slot.getSource();
                // A negative index, for a file no longer in the list, is turned into
                // Integer.MAX_VALUE by setPosition.
                final int newPosition=((SortedArrayAdapter)mediaSource).indexOf(file);
                setPosition(newPosition);
            }
            else
            {
                updateLoaders();
            }
        }
    };
}
