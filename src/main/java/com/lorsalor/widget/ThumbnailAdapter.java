/*
 * Builds views for MetaFile items, choosing one view class for MediaFile items and another for the
 * rest. New views are created by reflection through a (Context, ImageMediator) constructor. A
 * recycled view is kept only if its class matches. It is rebound when it is new or accepts()
 * returns true for the item, and video items in square views also get a play icon. With
 * showRatings on, media cells carry a DayColorDrawable set to the file's timestamp.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalor.drawable.DayColorDrawable;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.VideoFile;
import com.lorsalor.thumbnail.PlayIconDrawable;
import com.lorsalor.thumbnail.SquareThumbnailView;
import com.lorsalor.thumbnail.ThumbnailView;
import com.lorsalor.thumbnail.TwoLineThumbnailView;

import java.lang.reflect.Constructor;

@SuppressWarnings("WeakerAccess")
public class ThumbnailAdapter<T extends MetaFile> extends ImageAdapter<T>
{
    private Class<? extends ThumbnailView> nonImageViewClass=TwoLineThumbnailView.class;
    private Class<? extends ThumbnailView> imageViewClass=TwoLineThumbnailView.class;
    private boolean showRatings;

    public ThumbnailAdapter(Context context,ImageMediator mediator)
    {
        super(context,mediator);
    }

    public void setViewClasses(Class<? extends ThumbnailView> imageClass,Class<? extends ThumbnailView> metaClass)
    {
        imageViewClass = imageClass;
        nonImageViewClass = metaClass;
        // Redraws every cell. Class mismatches then make getView build views of the new classes.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final T item = getItem(position);
        Class<? extends ThumbnailView> viewClass = item instanceof MediaFile ? imageViewClass : nonImageViewClass;
        ThumbnailView holder = (ThumbnailView) convertView;
        if(holder == null || holder.getClass() != viewClass)
        {
            try
            {
                // Each class needs a public (Context, ImageMediator) constructor. Any reflective
                // failure is rethrown unchecked.
                Constructor<? extends ThumbnailView> constructor = viewClass.getConstructor(Context.class,ImageMediator.class);
                holder = constructor.newInstance(getContext(),mediator);
            }
            catch(Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }

        // A freshly built view is always bound. A recycled one is bound only when accepts()
        // returns true for the item.
        if(holder!=convertView || holder.accepts(item))
        {
            bindThumbnail(holder, item,parent);
            holder.setTitle(item.getName());
            if(holder instanceof SquareThumbnailView && item instanceof VideoFile)
            {
                holder.addDrawable(new PlayIconDrawable());
            }
        }
        if(showRatings && item instanceof MediaFile)
        {
            // A recycled cell reuses its existing drawable so drawables do not pile up. Only its
            // time is updated.
            final DayColorDrawable drawable=(DayColorDrawable)holder.getDrawable(DayColorDrawable.class);
            final long time=((MediaFile)item).getTimestamp();
            if(drawable==null)
            {
                holder.addDrawable(new DayColorDrawable(time));
            }
            else
            {
                drawable.setTime(time);
            }
        }
        return holder;
    }

    /**
     * The default hands the item to the view. Subclasses can override it to bind differently.
     */
    protected void bindThumbnail(com.lorsalor.thumbnail.ThumbnailView holder, T item, ViewGroup parent)
    {
        holder.setThumbnailSource(item);
    }
}
