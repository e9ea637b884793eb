/*
 * Loads a MetaFile's thumbnail through an ImageMediator and draws it under overlay drawables with
 * a title. Subclasses call requestThumbnail while measuring, and the loader answers via
 * onBitmapLoaded or onBitmapFailed. The bitmap is applied on the UI thread only if the source
 * hasn't changed. Replaced or cleared bitmaps go back to the loader.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.lanmebex.resources.Resources2;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.util.AndroidLogger;
import com.lorsalor.util.Job;
import com.lorsalor.util.ViewUtils;
import com.lorsalor.widget.ImageMediator;
import com.lorsalor.widget.loader.BitmapCallback;

import java.util.ArrayList;

public abstract class ThumbnailView extends ViewGroup implements Checkable,
		BitmapCallback {
	/**
	 * Owned by this view until it is replaced, cleared or taken with releaseBitmap.
	 */
	protected Bitmap bitmap;
	private ArrayList<Drawable> drawables;
	/**
	 * Destination rectangle the bitmap is scaled into; subclasses fill it while measuring.
	 */
	protected final Rect bitmapBounds = new Rect();
	/**
	 * Pending job; while it is non-null, requestThumbnail submits nothing.
	 */
	protected Job request;
	/**
	 * Compared by reference to tell stale load results apart.
	 */
	protected MetaFile source;
	protected boolean checked;
	protected final TextView titleView;
	private final ImageMediator loader;

	public ThumbnailView(final Context context, final ImageMediator loader) {
		super(context);
		titleView = new TextView(context);
		titleView.setTextAppearance(context, Resources2.StyleRes.NormalText);
		addView(titleView);
		this.loader = loader;
		// A ViewGroup skips onDraw unless this is cleared.
		setWillNotDraw(false);
	}

	protected TextView createLeftLabel() {
		TextView result = new TextView(getContext());
		result.setLines(1);
		result.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		addView(result);
		return result;
	}

	protected TextView createRightLabel() {
		TextView result = new TextView(getContext());
		result.setLines(1);
		result.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		addView(result);
		return result;
	}

	protected void setBitmap(final Bitmap b) {
		// The previous bitmap goes back to the loader; a null b just drops it without redrawing.
		if (this.bitmap != null) {
			loader.recycleBitmap(this.bitmap);
		}
		this.bitmap = b;
		if(b!=null){
			invalidate();
		}
	}

	/**
	 * Stop any requests, reclaim any resources, and clear the drawables.
	 */
	public void clearThumbnail() {
		if (bitmap != null) {
			loader.recycleBitmap(bitmap);
			bitmap = null;
		}
		// Nulling the job lets the next requestThumbnail submit again.
		if (request != null) {
			request.cancel();
		}
		request = null;
		clearDrawables();
	}

	public boolean accepts(final MetaFile file) {
		// True unless file is the very same object already shown.
		return source != file;
	}

	public MetaFile getThumbnailSource() {
		return source;
	}

	public void setThumbnailSource(final MetaFile source) {
		// Clears first so the old bitmap and job aren't tied to the new source; loading starts on
		// the next requestThumbnail.
		clearThumbnail();
		this.source = source;
		invalidate();// get rid of old thumb
	}

	public void setTitle(final CharSequence title) {
		// Unchanged text is not set again; a null title throws NullPointerException.
		if (!title.equals(titleView.getText())) {
			titleView.setText(title);
		}
	}

	private int indexOfDrawable(Class<? extends Drawable> clazz) {
		if (drawables != null) {
			for (int i = 0; i < drawables.size(); i++) {
				// Matches the exact class, so subclasses don't count; the first match wins.
				if (drawables.get(i).getClass() == clazz) {
					return i;
				}
			}
		}
		return -1;
	}

	public Drawable getDrawable(final Class<? extends Drawable> clazz) {
		int i = indexOfDrawable(clazz);
		if (i >= 0) {
			return drawables.get(i);
		}
		return null;
	}

	public void clearDrawables() {
		if (drawables != null) {
			drawables.clear();
		}
	}

	public Drawable removeDrawable(final Class<? extends Drawable> clazz) {
		int i = indexOfDrawable(clazz);
		if (i >= 0) {
			return drawables.remove(i);
		}
		return null;
	}

	public void addDrawable(final Drawable drawable) {
		if (drawables == null) {
			drawables = new ArrayList<Drawable>(2);
		}
		drawables.add(drawable);
		// Before the first measure, setDimensions sizes the drawable instead.
		if (getMeasuredWidth() > 0) {
			drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
			invalidate();
		}
	}

	protected void requestThumbnail(final int width) {
		if (request != null || width <= 0) {// Cannot measure yet. MeasureSpec is 0.
			return;
		}
		// Square request of width by width, carrying the MediaFile's rotation when source is one.
		float rotation=0;
		if(source instanceof MediaFile){
			rotation=((MediaFile)source).getRotation();
		}
		request = loader.submitJob(source, new ThumbRequest(getContext(), width,
				width,rotation, null, null),this);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, bitmapBounds, null);
		}
		// Overlays draw after the bitmap, in insertion order, so later ones sit on top.
		if (drawables != null && drawables.size() > 0) {
			for (int i = 0; i < drawables.size(); i++) {
				drawables.get(i).draw(canvas);
			}
		}
	}

	protected void setDimensions(final int w, final int h) {
		setMeasuredDimension(w, h);
		if (drawables != null) {
			for (final Drawable d : drawables) {
				d.setBounds(0, 0, w, h);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(final boolean checked) {
		this.checked = checked;
		invalidate();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public Bitmap releaseBitmap() {
		// The caller takes the bitmap; a later setBitmap or clearThumbnail won't recycle it.
		final Bitmap t = bitmap;
		bitmap = null;
		return t;
	}
	private class BitmapUpdater implements Runnable{
		final Bitmap bitmap;
		final MetaFile mf;
		private BitmapUpdater(Bitmap bitmap, MetaFile mf) {
			this.bitmap = bitmap;
			this.mf = mf;
		}

		@Override
		public void run() {
			// Drops the result if the view was bound to another source after it was posted.
			if (mf == source) {
				setBitmap(bitmap);
			}
		}		
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, MetaFile mf, ThumbRequest request) {
		// Results for an older source are dropped; off the main thread the bitmap goes through
		// ViewUtils.runOnUiThread in a BitmapUpdater, which checks the source again when it runs.
		if (mf == source) {
			this.request = null;
			if(Looper.getMainLooper().getThread()==Thread.currentThread()){
				 setBitmap(bitmap);
			}else{
				ViewUtils.runOnUiThread(this, new BitmapUpdater(bitmap, mf));
			}			
		}		
	}

	@Override
	public void onBitmapFailed(Throwable error, MetaFile mf, ThumbRequest request) {
		Log.d(AndroidLogger.loggerName, "ThumbnailView.onBitmapRequestError()");
		// Only clears the job, so the next measure can request again.
		this.request = null;		
	}
}
