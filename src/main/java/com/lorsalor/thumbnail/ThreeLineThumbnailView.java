/*
 * Splits the view into two halves. The left half holds the thumbnail, fitted into a 16:9 box inset
 * by a shared padding; the right half has a three-line title at the top and a left and a right
 * subtitle along the bottom. Until a bitmap loads, each measure requests a thumbnail at half the
 * width and estimates the height from the source's aspect ratio. Titles are shown without their
 * file extension.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.ImageMediator;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lanmebex.resources.Resources2;

/**
 * A thumbnail view with three lines of text
 */
public final class ThreeLineThumbnailView extends ThumbnailView implements CaptionedView {
    /**
     * Static, so setPadding changes the inset for every instance, taking effect at their next
     * measure.
     */
    private static int padding;
    /**
     * Holds the full view width that bitmapBounds was last fitted for, compared against the whole
     * measured size rather than the half.
     */
    private int lastWidth;
    private final TextView subtitleView;
    private final TextView subtitleRightView;

    public static void setPadding(int newPadding) {
        padding = newPadding;
    }

    public ThreeLineThumbnailView(Context context, ImageMediator mediator) {
        super(context, mediator);
        titleView.setLines(3);
        titleView.setGravity(Gravity.LEFT | Gravity.TOP);
        subtitleView = createLeftLabel();
        subtitleRightView = createRightLabel();
    }


    @Override
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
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
            int width = size >>> 1;
            // e.g. a size of 800 with padding 8 gives a 400x209 box; a 1600x1200 bitmap scales by
            // min(0.25, 0.174) to 278x209, centred at x 61.
            BitmapLayout.fitInside(width, width * 9 / 16 - (padding * 2), bitmap, bitmapBounds);
            // Moves the fitted image so its top sits at the padding, keeping its horizontal
            // centring.
            bitmapBounds.offset(0, padding - bitmapBounds.top);
            lastWidth = size;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setBackgroundDrawable(checked ?
                getContext().getResources().getDrawable(Resources2.DrawableRes.checkDrawable)
                : null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int width = size >>> 1;
        // Text labels get at most half the width minus the padding.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width - padding, View.MeasureSpec.AT_MOST);
        if (bitmap == null) {
            requestThumbnail(width);
        }
        int height = width * 9 / 16;
        if (bitmap == null) {
            if (source instanceof MediaFile) {
                float aspectRatio = ((MediaFile) source).getAspectRatio();
                // Before a bitmap loads, an aspect below 1 keeps the 16:9 height; otherwise the
                // height is width divided by aspect, e.g. 400 px at aspect 2 gives 200.
                height = aspectRatio < 1f ? height : (int) (width / aspectRatio);
            }
        } else {
            if (size != lastWidth) {
                updateRect(size);
            }
            // With a bitmap, the image height is capped at the height of the 16:9 box.
            height = Math.min(bitmapBounds.height(), height);
        }

        // Padding is added above and below the image area.
        setDimensions(size, height + padding * 2);
        titleView.measure(widthMeasureSpec, heightMeasureSpec);
        subtitleView.measure(widthMeasureSpec, heightMeasureSpec);
        subtitleRightView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // The text column starts padding pixels to the right of the middle.
        l = w / 2 + padding;

        titleView.layout(l, 0, w, titleView.getMeasuredHeight());
        subtitleView.layout(l, h - subtitleView.getMeasuredHeight(), l + subtitleView.getMeasuredWidth(), h);
        subtitleRightView.layout(w - subtitleRightView.getMeasuredWidth(),
                h - subtitleRightView.getMeasuredHeight(),
                w, h);
    }

    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(MediaUtils.stripExtension(text.toString()));
    }

    @Override
    public void setSubtitle(CharSequence text) {
        subtitleView.setText(text);
    }

    @Override
    public void setSubtitleRight(CharSequence text) {
        subtitleRightView.setText(text);
    }
}
