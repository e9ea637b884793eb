/*
 * Shows a thumbnail scaled to the view's width, with a one-line centred title drawn over its
 * bottom edge. Once a bitmap is loaded the height follows the fitted bitmap; before that it is
 * estimated from the source's aspect ratio. Bitmap bounds are recomputed only when the width
 * changes, and checking the view adds a full percent bar drawable.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;

import com.lorsalor.drawable.PercentBarDrawable;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.widget.ImageMediator;

public final class SquareThumbnailView extends ThumbnailView {
    /**
     * The width that bitmapBounds was last fitted to.
     */
    private int lastSize;


    public SquareThumbnailView(Context c, ImageMediator mediator) {
        super(c, mediator);
        titleView.setLines(1);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    }

    @Override
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        // Before the first measure this width is 0, giving empty bounds with lastSize 0; onMeasure
        // corrects them once it sees a real width.
        updateRect(getMeasuredWidth());
        requestLayout();
    }

    @Override
    public void setThumbnailSource(MetaFile mf) {
        if (mf != source) {
            super.setThumbnailSource(mf);
            requestLayout();
        }
    }


    private void updateRect(int size) {
        if (bitmap != null) {
            BitmapLayout.fitToWidth(size, bitmap, bitmapBounds);
            lastSize = size;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        if (bitmap == null) {
            // While no bitmap is loaded, every measure pass requests a thumbnail.
            requestThumbnail(size);
        }
        int height = size;
        if (bitmap == null) {
            if (source instanceof MediaFile) {
                float aspectRatio = ((MediaFile) source).getAspectRatio();
                // Matches fitToWidth, which fits the longer side into the width: below 1 the
                // estimate stays square, otherwise e.g. a 300 px width at aspect 1.5 gives 200 px.
                height = aspectRatio < 1f ? size : (int) (size / aspectRatio);
            }
        } else {
            if (size != lastSize) {
                updateRect(size);
            }
            height = bitmapBounds.height();
        }
        setDimensions(size, height);
        titleView.measure(
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = (b - t);
        // The title is aligned to the bottom of the view, so it overlaps the image instead of
        // sitting below it.
        titleView.layout(0,
                height - titleView.getMeasuredHeight(),
                titleView.getMeasuredWidth(), height);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Removing the bar first keeps repeated checks from stacking several bars.
        removeDrawable(PercentBarDrawable.class);
        if (checked) {
            addDrawable(new PercentBarDrawable(getContext(), 100));
        }
        invalidate();
    }

}
