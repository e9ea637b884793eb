/*
 * Lays a square thumbnail to the left of a text area and draws only inside that square. The
 * thumbnail size and the text start are static: the first instance computes them from its context,
 * and all later instances share them. setBitmap chooses how the bitmap sits inside the square, and
 * onDraw clips drawing to it.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.util.ViewUtils;
import com.lorsalor.widget.ImageMediator;
import com.lorsalor.widget.loader.ImageLoadJob;
import com.lanmebex.resources.Resources2;

/**
 * A base thumbnailView with an image placed to the left of a textView.  The text is centered to
 * the right of the image.
 */
public abstract class BaseThumbnailView extends ThumbnailView {
    protected static int textLeft;
    /**
     * Integer.MIN_VALUE marks the size as not yet computed.
     */
    protected static int thumbSize = Integer.MIN_VALUE;
    private static final Rect clipRect = new Rect();

    public static int getTextLeft() {
        return textLeft;
    }

    public BaseThumbnailView(Context context, ImageMediator mediator) {
        super(context, mediator);
        if (thumbSize == Integer.MIN_VALUE) {
            thumbSize = ViewUtils.measureTwoLineHeight(context);
            // Text starts 4 dp to the right of the thumbnail square.
            textLeft = ViewUtils.dpToPx(4f, context) + thumbSize;

            clipRect.set(0, 0, thumbSize, thumbSize);
        }
    }

    @Override
    public void setThumbnailSource(MetaFile mf) {
        if (mf != source) {
            super.setThumbnailSource(mf);
            // A thumbnail at the square's size is requested only when the source actually changed.
            requestThumbnail(thumbSize);
        }
    }

    @Override
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        if (bitmap != null) {
            //If the picture is a thumbnail, center unscaled
            //Otherwise if it is a picture, crop to fill the image view
            if (ImageLoadJob.isCached(bitmap)) {
                BitmapLayout.centerUnscaled(thumbSize, this.bitmap, bitmapBounds);
            } else {
                BitmapLayout.cropFill(thumbSize, this.bitmap, bitmapBounds);
            }
        }
    }

    public void setMediaFile(MetaFile mediaFile) {
        setThumbnailSource(mediaFile);
        // setThumbnailSource already requests when the source changes, so this call also requests
        // again for an unchanged source.
        requestThumbnail(thumbSize);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setBackgroundDrawable(checked ?
                getContext().getResources().getDrawable(Resources2.DrawableRes.checkDrawable)
                : null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saves only the clip, so restore removes the thumbnail clip before any later drawing.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(clipRect);
        super.onDraw(canvas);
        canvas.restore();
    }
}
