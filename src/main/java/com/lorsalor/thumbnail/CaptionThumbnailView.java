/*
 * Square thumbnail sized by the measured width, with a two-line caption pinned to the bottom edge.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Gravity;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.widget.ImageMediator;

public class CaptionThumbnailView extends ThumbnailView {
	private final RectF bounds=new RectF();
	public CaptionThumbnailView(final Context context, final ImageMediator loader) {
		super(context, loader);
		titleView.setLines(2);
		titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int squareSize = MeasureSpec.getSize(widthMeasureSpec);
		// Requests the bitmap once a width is known.
		if (bitmap == null) {
			requestThumbnail(squareSize);
		}
		if(bitmap!=null){
			// Insets the bitmap by an eighth of the side: for 200 pixels, m is 25 and the bitmap
			// is drawn in 25..175.
			final int m=squareSize/8;
			bitmapBounds.set(m,m,squareSize-m,squareSize-m);
		}
		titleView.measure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.AT_MOST));
		setDimensions(squareSize, squareSize);
		bounds.set(0,0,squareSize,squareSize);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {
		final int height = bottom - top;
		titleView.layout(0, height - titleView.getMeasuredHeight(),
				right-left, height);
	}
	
	@Override
	protected void setBitmap(final Bitmap b) {
		super.setBitmap(b);
		if(b!=null){
			// Re-measures so bitmapBounds, which is set only in onMeasure, gets its inset for the
			// new bitmap.
			requestLayout();
		}		
	}
	@Override
	public void setThumbnailSource(final MetaFile source) {
		// The same source is ignored so its bitmap and job aren't cleared.
		if(source!=this.source){
			super.setThumbnailSource(source);
			requestLayout();
		}
	}

}
