/*
 * Builds list or grid cells for media items; each cell shows a thumbnail, the item's name, its
 * timestamp as a locale date, and for videos with a positive duration the minutes and seconds. In
 * grid mode a ThreeLineThumbnailView is reused or created; otherwise the holder comes from the
 * parent adapter's getOrCreateHolder.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.VideoFile;
import com.lorsalor.thumbnail.CaptionedView;
import com.lorsalor.thumbnail.ThreeLineThumbnailView;
import com.lorsalor.util.Durations;
import com.lorsalor.util.ViewUtils;

import java.text.DateFormat;
import java.util.Date;

public class ItemViewAdapter<T extends MetaFile> extends ImageAdapter<T> {
    private final DateFormat dateFormat = DateFormat.getDateInstance();
    private boolean useGrid;

    public ItemViewAdapter(Context context, ImageMediator mediator, boolean useGrid) {
        super(context, mediator);
        // setPadding is called on the class, so this padding applies to ThreeLineThumbnailView as
        // a whole and not only to this adapter's cells.
        ThreeLineThumbnailView.setPadding(ViewUtils.dpToPx(4.0F, context));
        this.useGrid=useGrid;
    }

    public View getView(int position, View view, ViewGroup parent) {
        final MetaFile item = getItem(position);
        final CaptionedView holder;
        String dimensions="";
        if(useGrid) {
            if(view instanceof ThreeLineThumbnailView)
                holder = (ThreeLineThumbnailView) view;
            else {
                holder = new ThreeLineThumbnailView(getContext(), mediator);
            }
        } else {
            holder=getOrCreateHolder(view);
        }
        // Fields are filled only when the holder accepts the item; otherwise the view is returned
        // showing whatever it held before.
        if(holder.accepts(item)) {
            if(item instanceof VideoFile) {
                int duration = ((VideoFile) item).getDurationMs();
                // Only positive durations are shown; otherwise the right subtitle stays empty.
                if(duration > 0)
                    dimensions=Durations.formatMinutesSeconds(duration);
            }
            holder.setThumbnailSource(item);
            holder.setTitle(item.getName());
            holder.setSubtitle(dateFormat.format(new Date(item.getTimestamp())));
            holder.setSubtitleRight(dimensions);
        }
        return (View) holder;
    }

}
