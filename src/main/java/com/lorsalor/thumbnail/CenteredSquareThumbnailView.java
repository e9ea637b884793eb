/*
 * Shows a thumbnail in a square view whose side is the measured width. While no bitmap is set,
 * onMeasure asks for a thumbnail of that size, and layoutBitmap scales the bitmap into
 * bitmapBounds. lastSize records the side those bounds were computed for, so setBitmap and
 * onMeasure recompute them only when that side changes. A checked view carries exactly one
 * PercentBarDrawable.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;

import com.lorsalor.drawable.PercentBarDrawable;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.widget.ImageMediator;

/**
 * Draws the bitmap scaled to fit inside a square as wide as the view, centred on its shorter side,
 * with a one-line title pinned to the bottom.
 */
public class CenteredSquareThumbnailView extends ThumbnailView {
	/**
	 * The square side that the current bitmapBounds were computed for; it stays 0 until the first
	 * layout with a bitmap.
	 */
	private int lastSize;

	public CenteredSquareThumbnailView(Context context, ImageMediator loader) {
		super(context, loader);
		titleView.setLines(1);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	}
	@Override
	protected void setBitmap(Bitmap b){
		super.setBitmap(b);
		// Before the first measure the width is 0, so the bounds come out empty; onMeasure then
		// lays out again because the width differs from lastSize.
		layoutBitmap(getMeasuredWidth());		
		requestLayout();
	}
	@Override
	public void setThumbnailSource(MetaFile source) {
		// Only a different source resets the thumbnail and asks for a new layout; passing the same
		// one again does nothing.
		if(source!=this.source){
			super.setThumbnailSource(source);
			requestLayout();
		}	
	}
	/**
	 * Scales the longer side to squareSize and centres the other side. For example, a 400x300
	 * bitmap in a 200 square scales by 0.5 to 200x150 and moves down 25.
	 */
	private void layoutBitmap(int squareSize){
		if (bitmap != null) {
			float scale;
			// A square bitmap takes the else branch and scales by its height, which gives the same
			// result.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				scale = ((float) squareSize) / this.bitmap.getWidth();
			} else {
				scale = ((float) squareSize) / this.bitmap.getHeight();
			}
			this.bitmapBounds.set(0, 0,
					(int) (this.bitmap.getWidth() * scale),
					(int) (this.bitmap.getHeight() * scale));
			if (this.bitmapBounds.width() > this.bitmapBounds.height()) {
				this.bitmapBounds.offset(0,
						(squareSize - this.bitmapBounds.height()) / 2);
			} else {
				// A tall or square result is centred horizontally: 300x400 in a 200 square becomes
				// 150x200 and moves right 25.
				this.bitmapBounds.offset(
						(squareSize - this.bitmapBounds.width()) / 2, 0);
			}
			// Lets onMeasure skip the layout until the width changes.
			this.lastSize=squareSize;
		}		
		
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int squareSize = MeasureSpec.getSize(widthMeasureSpec);
		// A null bitmap skips the bounds step below, and bitmapBounds stays as it was.
		if (bitmap == null) {
			// Does nothing while a request is pending or the width is still 0.
			requestThumbnail(squareSize);
		}
		if(bitmap!=null && squareSize!=this.lastSize){
			layoutBitmap(squareSize);
		}
		// Both sides come from the width, so the height spec never shapes the view.
		setDimensions(squareSize, squareSize);

		// The title spans the full width and may grow up to the square's height.
		titleView.measure(
				MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(squareSize,
						MeasureSpec.AT_MOST));

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int height = bottom - top;
		// Puts the title's bottom on the view's bottom edge; the bitmap is not placed here,
		// because its bounds come from layoutBitmap.
		titleView.layout(0, height - titleView.getMeasuredHeight(),
				titleView.getMeasuredWidth(), height);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Removing first keeps at most one progress bar on the view.
		removeDrawable(PercentBarDrawable.class);
		if (checked) {
			addDrawable(new PercentBarDrawable(getContext(), 100));
		}
		invalidate();
	}

}
