/*
 * Displays the mediator's active image and lets the user pan, zoom and page through images by
 * touch. Touch events go to a swappable GestureDetector listener, and the switch in onTouchEvent
 * handles the events it leaves unhandled. Both paths change the shared offset and scale, directly
 * or through an Animation that onDraw advances one frame per redraw. Renderers are chosen per
 * image slot in getRenderer and kept in a small identity-keyed cache, which is cleared whenever
 * size, scale or pinch state changes so they are rebuilt. An ImageMediator must be set before the
 * view is drawn or touched.
 */
package com.lorsalor.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.Toast;

import com.lorsalor.drawable.HistogramDrawable;
import com.lorsalor.drawable.HistogramInsetDrawable;
import com.lorsalor.drawable.TableDrawable;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaParser;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.util.AndroidLogger;
import com.lorsalor.widget.loader.RegionTileLayer.TileProvider;
import com.lorsalor.widget.renderer.BitmapRenderer;
import com.lorsalor.widget.renderer.GradientRenderer;
import com.lorsalor.widget.renderer.RectBitmapRenderer;
import com.lorsalor.widget.renderer.Renderer;
import com.lorsalor.widget.renderer.RotatedTileRenderer;
import com.lorsalor.widget.renderer.ScaledBitmapRenderer;

import java.lang.reflect.Constructor;
import java.util.List;

public class PhotoViewer extends View implements SelectionListener {
	private final ViewConfiguration viewConfiguration;
	/**
	 * Twice the touch slop: at fit scale, a horizontal pan larger than this on ACTION_UP flips the
	 * page instead of snapping back.
	 */
	private final int swipeThreshold;
	private ImageMediator mediator;
	/**
	 * Negative quarter of the screen density, e.g. -120 at 480 dpi; computeEdgeOffset uses it as
	 * the gap between neighbouring images when both renderers report a left margin of 0.
	 */
	private final int defaultInset;
	/**
	 * Duration in milliseconds of the animated zoom reset started by resetZoom(false).
	 */
	private final int animationDuration = 250;
	private ViewerListener listener;
	/**
	 * Current pan offset
	 * [0] = x offset
	 * [1] = y offset
	 */
	private final float[] offset = new float[2];
	/**
	 * Integer copy of offset passed to renderers; refilled on every draw.
	 */
	private final int[] offsetInt = new int[2];
	/**
	 * Position of the neighbouring image; only index 0 is ever written, so the neighbour is drawn
	 * with a vertical offset of 0.
	 */
	private final int[] edgeOffset = new int[2];
	/**
	 * Holds at most four renderers, because put clears the cache when a fifth new slot would make
	 * count+1 equal the array length.
	 */
	private final RendererCache rendererCache = new RendererCache(5);
	/**
	 * Running scroll or zoom animation, null when idle.
	 * @see Animation
	 */
	private Animation animation;
	/**
	 * Current zoom factor, 1 fits the image to the view
	 */
	private float scale = 1.0f;
	/** 
	 * Pinch initialization
	 */
	private float pinchStartSpacing;
	/**
	 * NaN means no pinch is in progress; hasNoFocus tests only this field, so focusY matters only
	 * while focusX is a number.
	 */
	private float focusX = Float.NaN;
	private float focusY;
	/**
	 * Scale at the moment the second pointer went down; 0 after resetGesture.
	 */
	private float pinchStartScale;
	/**
	 * Pinch offset
	 */
	private float pinchOffsetX;
	private float pinchOffsetY;
	/**
	 * Pan offset at pinch start, the base from which onScroll derives the pinch offset.
	 */
	private float startOffsetX;
	private float startOffsetY;
	private GestureDetector gestureDetector;
	/**
	 * Static, so a change through setGestureClass applies to every viewer constructed afterwards.
	 */
	private static Class<? extends OnGestureListener> gestureListenerClass = 
			TapGestureListener.class;
	/**
	 * Event time of the last double-tap event or edge tap; double-tap events within 500 ms of it
	 * do not reset the zoom.
	 */
	private long lastTapTime;
	/**
	 * One toast reused for all zoom reports, so a new percentage replaces the shown one instead of
	 * queueing.
	 */
	private final Toast zoomToast;
	/**
	 * Builds the listener by reflection: it takes the first public constructor with no parameters
	 * or with one PhotoViewer parameter. An inner class such as TapGestureListener declares its
	 * enclosing PhotoViewer as a constructor parameter, which is why the second form exists.
	 * Exceptions are only printed.
	 */
	private Runnable gestureListenerInstaller = new Runnable() {
		
		@Override
		public void run() {
			try {
				OnGestureListener gestureInstance = null;
				for (Constructor<?> constructor : gestureListenerClass.getConstructors()) {
					Class<?>[] parameterTypes = constructor.getParameterTypes();
					if (parameterTypes.length == 0) {
						// Class.newInstance uses the no-argument constructor found in this loop.
						gestureInstance = (OnGestureListener)gestureListenerClass.newInstance();
						break;
					} else if (parameterTypes.length == 1
							&& parameterTypes[0] == PhotoViewer.class) {
						gestureInstance = (OnGestureListener)constructor.newInstance(PhotoViewer.this);
						break;
					}
				}
				setOnGestureListener(gestureInstance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private EdgeGestureListener overlayListener;
	/**
	 * Read once per viewer; getRenderer lowers the stored count each time it shows the edge
	 * overlay.
	 */
	private final boolean gestureOverlayEnabled;
	/**
	 * Top limit handed to the table and histogram overlay drawables.
	 */
	private int overlayTopMin;

	/**
	 * Runs the listener installer synchronously, so gestureDetector exists before the first touch
	 * event arrives; the toast is created here and only shown later by showZoomToast.
	 */
	@SuppressLint("ShowToast")
	public PhotoViewer(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		viewConfiguration = ViewConfiguration.get(context);
		swipeThreshold = viewConfiguration.getScaledTouchSlop() * 2;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		setDrawingCacheEnabled(false);
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		defaultInset = -metrics.densityDpi / 4;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With the default 3, the overlay is enabled for viewers constructed while the stored
		// count is 3, 2 or 1; each display lowers it by one.
		gestureOverlayEnabled = sharedPreferences.getInt("gestureOverlayInt", 3) > 0;
		gestureListenerInstaller.run();

		zoomToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
	}

	/**
	 * Convenience function to set gesture class and notify instances to do last step of gesture setup. 
	 * @param gestureclass
	 * @param instance
	 */
	public static void setGestureClass(final Class<? extends OnGestureListener> gestureclass,
			final PhotoViewer instance) {
		// Only future constructions read the new class at once; an existing instance reinstalls
		// its listener later, on the view's thread through post.
		gestureListenerClass = gestureclass;
		if (instance != null) {
			instance.post(instance.gestureListenerInstaller);
		}
	}

	public PhotoViewer(final Context context) {
		this(context, null, 0);
	}
	
	public PhotoViewer(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Callbacks from the viewer to its host; every call site checks that a listener is set.
	 */
	public interface ViewerListener {
		/**
		 * Supplies extra text lines to overlay on the image.
		 * @param source Media file of the image
		 * @param parser Data already read 
		 */
		public List<String[]> getOverlayLines(MediaFile source, MetaParser parser);
		/**
		 * Called after a double-tap reset, with scale as it stands when the call is made; an
		 * animated reset has not changed it yet.
		 */
		public void onScaleChanged(float scale);
		public void onTouch(MotionEvent event, int action);
		public void onAnimationEnd();
		public void onScrolled();
        /**
         * Single tap with no double tap event coming next
         */
        public boolean onSingleTap();
	}
	
    /**
     * Supplies the drawables that mark the edge tap zones.
     */
	private interface EdgeGestureListener {
		public Drawable[] getEdgeDrawables();
	}

	/**
	 * Base gesture listener handling double taps and confirmed single taps.
	 */
	public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

	   /**
	    * The detector reports down, move and up of the second tap here. Each call refreshes
	    * lastTapTime, so only the first event after a 500 ms gap resets the zoom, and the move and
	    * up events that follow do not reset it again.
	    */
	   @Override
      public boolean onDoubleTapEvent(final MotionEvent event) {
	       // Rather than onDoubleTap(), this allows us to process on DOWN action.
	        if (event.getEventTime() > lastTapTime + 500) {
                resetZoom(false);
                if (listener != null) {
                    listener.onScaleChanged(scale);
                }
	        }
	        lastTapTime = event.getEventTime();
	        return true;
	    }
	   
       @Override
       public boolean onSingleTapConfirmed(final MotionEvent event) {
           // Without a listener the tap is reported as unhandled.
           return listener != null 
                   ? listener.onSingleTap()
                   : false;
       }

	}
	/**
	 * Replaces the gesture detector. A listener that marks edge zones
	 * gets its overlay shown while the overlay is enabled.
	 */
	@SuppressWarnings("deprecation")
	public void setOnGestureListener(final OnGestureListener listener) {
		// The detector is replaced as a whole, so any gesture it was tracking is dropped.
		gestureDetector = new GestureDetector(getContext(), listener,
                null, false);
		// Among the listeners in this file, only FullOnGestureListener implements
		// EdgeGestureListener.
		if (gestureOverlayEnabled && listener instanceof EdgeGestureListener) {
			overlayListener = (EdgeGestureListener)listener;
		}
	}

	public void setImageMediator(final ImageMediator mediator) {
		this.mediator = mediator;
		// The viewer registers as view listener; a mediator must be set before the view is
		// drawn or touched, since it is used without a null check.
		this.mediator.setViewListener(this);
	}

	public void setListener(final ViewerListener listener) {
		this.listener = listener;
	}

	public void setOverlayTopMin(int topMin) {
		overlayTopMin = topMin;
	}

	/**
	 * Pass the flag to the mediator and reset the renderer cache.
	 */
	public void setMediaMetadata(final boolean enabled) {
		// Cached renderers hold the metadata overlays, so they are rebuilt to match the new
		// setting.
		mediator.setMetadataEnabled(enabled);
		rendererCache.clear();
	}

	/**
	 * Flips toward flipDirection, using only its sign or its value as a pixel offset. Without a
	 * neighbour, the image is nudged and springs back; with one, the mediator advances and the new
	 * image scrolls in from the edge.
	 */
	public void flipPage(final int flipDirection) {
		final ImageSlot active = mediator.getActiveLoader();
		if (active != null) {
			final BitmapHolder next = mediator.getLoaderAt(flipDirection);
			if (next == null) {
				// Nudges by one sixteenth of the width only when not already panned, e.g. width
				// 1080 gives 67 px, or -67 px for a negative direction.
				if (offset[0] == 0) {
					offset[0] = (flipDirection < 0 ? -1 : 1)
							* (getMeasuredWidth() >> 4);
				}
				animation = new ScrollAnimation();
			} else {
               Renderer activeRenderer = getRenderer(active, true);
               Renderer nextRenderer = getRenderer(next, false);
				// Clearing and then putting both renderers leaves only the current and next slots
				// cached.
				rendererCache.clear();
               rendererCache.put(active, activeRenderer);
               rendererCache.put(next, nextRenderer);
				// After scrollBy, the next image becomes the active one and starts at this offset.
				// For a swipe of +200 on a 1080 px view with both lefts 0, the offset is -120 -
				// 1080 + 200 = -1000, where the neighbour was just drawn. The recentering scroll
				// then brings it to 0.
				offset[0] = computeEdgeOffset(activeRenderer.getLeft(),
                       nextRenderer.getLeft(),
						flipDirection);
				
				animation = new ScrollAnimation();
				mediator.scrollBy(flipDirection);
			}
			invalidate();
		}
	}

	/**
	 * Distance between the first two pointers.
	 * @param event
	 * @return
	 */
	private float spacing(final MotionEvent event) {
		// Requires at least two pointers in the event.
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Store the midpoint of the first two pointers as pinch focus.
	 * @param event
	 */
	private void setPinchFocus(final MotionEvent event) {
		focusX = (event.getX(0) + event.getX(1)) / 2.0f;
		focusY = (event.getY(0) + event.getY(1)) / 2.0f;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Renderers are sized to the measured view, so the cache must be rebuilt.
		onViewSizeChanged(w, h);
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		/* 
		 * While not visible, report a zero view size.
		 */
		if (getParent()!=null) {
			// The mediator sees a zero size while the view is hidden and the measured size again
			// once it is visible.
			onViewSizeChanged(visibility==View.VISIBLE?getMeasuredWidth():0, visibility==View.VISIBLE?getMeasuredHeight():0);
		}
	}
	
	private void onViewSizeChanged(final int width, final int height) {
		// Every renderer is built with the measured width and height, so a size change invalidates
		// all of them.
		rendererCache.clear();
		if (mediator != null) {
			mediator.setViewSize(width, height);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
		// pointer.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_POINTER_UP) {
			// Lifting any pointer ends the pinch: start spacing 0 stops onScroll from zooming, and
			// a NaN focus lets onDraw show neighbours again.
			resetGesture();
		}
		// The switch sees only events the detector reports as unhandled, e.g. an ACTION_UP that no
		// fling or edge tap consumed.
		if (!gestureDetector.onTouchEvent(event)) {
			switch (action) {
			case MotionEvent.ACTION_UP:
				// Below fit, the view animates back to fit. At exactly fit, it flips or snaps the
				// pan back to 0 at once. Above fit, it stays where it is.
				if (scale < 1) {
					resetZoom(false);
				} else if (scale == 1) {
					if (Math.abs(offset[0]) > swipeThreshold) {
						// The pixel offset doubles as the direction: its sign picks the neighbour,
						// and its value places the new image in computeEdgeOffset.
						flipPage((int) offset[0]);
					} else {
						resetZoom(true);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				final ImageSlot activePage = mediator.getActiveLoader();
				if (activePage != null) {
					pinchStartSpacing = spacing(event);
					pinchStartScale = scale;
					setPinchFocus(event);
					
					final Renderer renderer = getRenderer(activePage, true);
					// Focus relative to the image's drawn top-left corner, the renderer's margin
					// plus the pan offset; onScroll scales this distance to keep the focus fixed.
					pinchOffsetX = focusX - renderer.getLeft() - offset[0];
					pinchOffsetY = focusY - renderer.getTop() - offset[1];
					startOffsetX = offset[0];
					startOffsetY = offset[1];
					
					// With the focus now set, getRenderer chooses the scaled renderer for the
					// active slot on the next draw.
					rendererCache.clear();
					invalidate();
				}
				break;
			}
		}
		if (listener != null) {
			listener.onTouch(event, action);
		}
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Does nothing when already at fit and unpanned. offsetOnly jumps straight to fit; otherwise a
	 * 250 ms zoom animation runs, unless one is already running.
	 */
	public void resetZoom(final boolean offsetOnly) {
		if (scale != 1.0f || offset[0] != 0 || offset[1] != 0) {
			mediator.releaseFullImage();
			rendererCache.clear();
			if (offsetOnly) {
				offset[1] = offset[0] = 0;
				scale = 1.0f;
			} else if (!(animation instanceof ZoomAnimation)) {
				animation = new ZoomAnimation(animationDuration);
			}
			invalidate();
		}
	}

	/**
	 * Reset gesture to invalid state
	 */
	private void resetGesture() {
		// Invalid state: 0 spacing blocks pinch zoom and a NaN focus reads as no pinch.
		pinchStartSpacing = 0;
		pinchStartScale = 0;
		focusX = Float.NaN;
	}

	private boolean hasNoFocus() {
		return Float.isNaN(focusX);
	}

	/**
	 * @return True if caller is in an animation state
	 */
	public boolean isAnimating() {
		// Covers scroll, fling and zoom animations alike.
		return animation != null;
	}

	/**
	 * Stops a running fling, so the visible region stays where it is.
	 */
	public void stopFling() {
		// Leaves zoom animations and recentering scrolls running.
		if (animation != null && animation.isFling()) {
			animation = null;
		}
	}

	/**
	 * @return Current zoom factor
	 */
	public float getScale() {
		return scale;
	}
	
	/**
	 * Zooms to 100% around the given point.
	 */
	private void zoomToActualSizeAt(final float x, final float y) {
		// Since the shown percentage is displayScale × scale, the scale 1/displayScale shows 100%;
		// e.g. a displayScale of 0.25 zooms to 4.
		ImageSlot activeSlot = mediator.getActiveLoader();
		if (activeSlot != null) {
			final Renderer renderer = getRenderer(activeSlot, true);
			zoomTo(1.0f / mediator.getDisplayScale(), x, y, renderer);
		}
	}
	
	/**
	 * Animates to the given scale while keeping the pivot point fixed on screen.
	 */
	private void zoomTo(final float scale, final float pivotX, final float pivotY, final Renderer renderer) {
		rendererCache.clear();

		// New offset = offset·r − (pivot − margin)·(r − 1). E.g. offset 0, margin 0, pivot 540 and
		// r = 2 give −540, so the image point at x 540 stays at 540.
		final float scaleRatio = scale / this.scale;
		if (this.scale == 1) {
			// Moves off exactly 1 before the animation's deltas are taken, so checks for scale ==
			// 1 treat the view as zoomed while it runs.
			this.scale = 1.00001f;
		}
		final float newOffsetX = Math.round(offset[0] * scaleRatio
				- (pivotX - renderer.getLeft()) * (scaleRatio - 1f));
		final float newOffsetY = Math.round(offset[1] * scaleRatio
				- (pivotY - renderer.getTop()) * (scaleRatio - 1f));
		// The mediator receives the final offset and scale before the first animation frame.
		mediator.updateZoom(new float[] {newOffsetX, newOffsetY}, scale);

		animation = new ZoomAnimation((int) newOffsetX, (int) newOffsetY,
				scale, 300);
		invalidate();
		showZoomToast();
	}

	/**
	 * Zoom scale to show it zoomed to view bounds.
	 * @return Scale at which the image fills the view
	 */
	public float getFullScreenScale()  {
		// Returns the scale that removes the larger of the fitted image's margins. E.g. a 1080 px
		// wide view with a left margin of 140 gives 1080/800 = 1.35, and with a top margin of 0
		// the height gives 1, so 1.35 wins. Without an active image or a measured size, it returns
		// 1.
		final ImageSlot activeLoader = mediator.getActiveLoader();
		final int viewWidth = getMeasuredWidth();
		final int viewHeight = getMeasuredHeight();
		float scale;
		if (activeLoader == null || viewWidth == 0 || viewHeight == 0) {
			scale = 1.0f;
		} else {
            Renderer renderer = getRenderer(activeLoader, true);
			scale = Math.max(viewWidth / (viewWidth - 2.0f * renderer.getLeft()),
					viewHeight / (viewHeight - 2.0f * renderer.getTop()));
		}
		return scale;
	}
	
	public void setScale(float scale) {
		// Ignored when unchanged, when nothing is active or before the view is measured; zooms
		// about the view centre.
		if (scale != this.scale) {
			final ImageSlot activeLoader = mediator.getActiveLoader();
			final int viewWidth = getMeasuredWidth();
			final int viewHeight = getMeasuredHeight();
			if (activeLoader != null && viewWidth != 0 && viewHeight != 0) {
				Renderer renderer = getRenderer(activeLoader, true);
			    zoomTo(scale, getMeasuredWidth()/2, getMeasuredHeight()/2, renderer);
			}
		}
	}

	private int computeEdgeOffset(final int imageLeft, final int nextLeft,
            final int flipDirection) {
	    // Both margins 0 means the images fill the width, so the negative default inset leaves a
	    // gap; otherwise the smaller margin decides where the neighbour's image sits.
	    final int inset = (imageLeft == 0 && nextLeft == 0) ? defaultInset
				: Math.min(imageLeft, nextLeft);
	    return flipDirection < 0 ? getMeasuredWidth() - inset + flipDirection
				: inset + -getMeasuredWidth() + flipDirection;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// One animation step per frame, with another redraw requested while it runs.
		// onAnimationEnd is sent when it ends, except for recentering scrolls, i.e. page flips and
		// bounces.
		if (animation != null) {
			if (animation.advance()) {
				invalidate();
			} else {
				if (!animation.isRecentering() && listener != null) {
					listener.onAnimationEnd();
				}
				animation = null;
			}
		}
		super.onDraw(canvas);
		final ImageSlot active = mediator.getActiveLoader();
		if (active != null) {
			/*
			 * Integer copy of the offset used for drawing.
			 */
			offsetInt[0] = (int) offset[0];
			offsetInt[1] = (int) offset[1];
			// A tiled image whose tiles are not ready is drawn over the centre loader's image,
			// which serves as a backdrop.
			if (active instanceof TileProvider) {
				TileProvider imageSlotLoader = (TileProvider)active;
				if (!imageSlotLoader.isReady()) {
					BitmapHolder centerLoader = mediator.getCenterLoader();
					if (centerLoader != null) {
						Renderer renderer = getRenderer(centerLoader, true);
						renderer.draw(canvas, offsetInt, scale);
					}
				}
			}
			final Renderer renderer = getRenderer(active, true);
			renderer.draw(canvas, offsetInt, scale);
			/*
			 * Draw the neighbouring image while it is in view.
			 */
			if (scale == 1 && hasNoFocus() && offset[0] != 0) {
			    // Neighbours are drawn only at fit scale, outside a pinch and while panned
			    // sideways; the pan offset selects which one.
			    final BitmapHolder nextLoader = mediator.getLoaderAt(offset[0]);
				if (nextLoader != null) {
	                final Renderer nextRenderer = getRenderer(nextLoader, false);
					edgeOffset[0] = computeEdgeOffset(renderer.getLeft(),
	                        nextRenderer.getLeft(),
							offsetInt[0]);
					// The neighbour is always drawn at scale 1.
					nextRenderer.draw(canvas, edgeOffset, 1);
				}
			}
		}
	}

	private void showZoomToast() {
		final float displayScale = mediator.getDisplayScale();
		// The 0.5 rounds to the nearest percent, e.g. displayScale 0.5 and scale 1.5 give 75.5,
		// shown as 75%.
		zoomToast.setText((int) (displayScale * scale * 100.0f + 0.5f) + "%");
		zoomToast.show();
	}

	/**
	 * Returns the cached renderer unless it is a gradient placeholder; placeholders are retried on
	 * every call so a loaded bitmap replaces them. Tiled slots get a rotated tile renderer. A
	 * bitmap whose rotation differs from the source's gets a rotating renderer. Otherwise a scaled
	 * or plain renderer is chosen, and metadata overlays are added.
	 */
	private Renderer getRenderer(final ImageSlot activeLoader, final boolean isCenter) {
	    Renderer renderer = rendererCache.get(activeLoader);
        if (renderer == null || renderer instanceof GradientRenderer) {
			final MediaFile source = activeLoader.getSource();
            if (activeLoader instanceof TileProvider) {
	            renderer = new RotatedTileRenderer(source, getMeasuredWidth(), getMeasuredHeight(), (TileProvider)activeLoader);
	            Log.d(AndroidLogger.loggerName, "PhotoViewer.getRenderer() TiledRenderer Renderer");
	        } else if (activeLoader instanceof BitmapHolder) {
			    final BitmapHolder loader = (BitmapHolder)activeLoader;
			    final Bitmap bitmap = loader.getBitmap();
			    if (bitmap == null) {
                    // A placeholder that still has no bitmap is returned as is, without caching it
                    // again.
                    if (renderer != null) {
                        return renderer;
                    }
			        /* 
			         * Placeholder for images that have no bitmap.
			         */
	                renderer = new GradientRenderer(activeLoader.getSource(), getMeasuredWidth(), getMeasuredHeight());
			    } else {
			        if (source.getRotation() == loader.getRotation()) {
			            // && binds tighter than ||: scaled rendering is used during a pinch with
			            // isCenter set, whenever zoomed, or when the bitmap matches neither the
			            // view width nor the view height.
			            if (isCenter && !hasNoFocus() || scale != 1.0f 
			                    || bitmap.getWidth() != getMeasuredWidth() && bitmap.getHeight() != getMeasuredHeight() ) {
			                // Reached during a pinch on the centre image, when zoomed, or when the
			                // bitmap matches neither view dimension.
			                Log.d(AndroidLogger.loggerName, "PhotoViewer.getRenderer() Scaled Renderer");
			                renderer = new ScaledBitmapRenderer(source, getMeasuredWidth(), getMeasuredHeight(), loader);
			            } else {
			                Log.d(AndroidLogger.loggerName, "PhotoViewer.getRenderer() Simple Renderer");
			                renderer = new RectBitmapRenderer(source, getMeasuredWidth(), getMeasuredHeight(), loader);
	                        // The edge markers are attached only to a plain renderer, once per
	                        // viewer, because overlayListener is then dropped. Each showing lowers
	                        // the stored count by 1: 3 → 2 → 1 → 0.
	                        if (overlayListener != null) {
	                            Drawable[] drawables = overlayListener.getEdgeDrawables();
	                            for (Drawable drawable : drawables) {
	                                renderer.addDrawable(drawable);
	                            }
	                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	                            int overlayCount = prefs.getInt("gestureOverlayInt", 3) - 1;
	                            SharedPreferences.Editor editor = prefs.edit();
	                            editor.putInt("gestureOverlayInt", overlayCount);
	                            editor.commit();
	                            overlayListener = null;
	                        }
			            }
			        } else {   			             
			            // The renderer applies the source's rotation to the bitmap.
			            renderer = new BitmapRenderer(source, getMeasuredWidth(), getMeasuredHeight(), source.getRotation(), loader);
			            Log.d(AndroidLogger.loggerName, "PhotoViewer.getRenderer() Matrix Renderer");
			        }
			    }
			    // Overlays are rebuilt with every new renderer; the listener's lines must not be
			    // null, and an empty list adds no table.
			    MetaParser task = loader.getTask();
			    if (task != null) {
                    if (listener != null) {
                        List<String[]> fields = listener.getOverlayLines(source, task);
                        if (!fields.isEmpty()) {
                            renderer.addDrawable(new TableDrawable(fields, getContext(), overlayTopMin));
                        }
                    }
			        if (task instanceof PhotoMetaData) {
			            HistogramDrawable histogram = ((PhotoMetaData)task).getHistogram();
			            if (histogram != null) {
                            renderer.addDrawable(new HistogramInsetDrawable(histogram, overlayTopMin));
			            }
			        }
			    }
			}
            // The result replaces any earlier entry for the same slot.
            rendererCache.put(activeLoader, renderer);
		}
		
		return renderer;
	}

	/**
	 * Moves the pan offset either by a bounded fling or by a fixed-time scroll back to 0.
	 */
	private class ScrollAnimation implements Animation {
		private final boolean fling;
		private final boolean recenter;
		private final Scroller scroller;

		/**
		 * Flings from the current offset, clamped to scrollExtent.
		 */
		public ScrollAnimation(final float vX, final float vY,
				final Rect scrollExtent) {
			scroller = new Scroller(getContext());
			scroller.fling((int) offset[0], (int) offset[1], (int) vX, (int) vY,
					scrollExtent.left, scrollExtent.right, scrollExtent.top,
					scrollExtent.bottom);
			fling = true;
			recenter = false;
		}

		/**
		 * Scrolls from the current offset back to 0 over 350 ms; the recenter flag keeps
		 * onAnimationEnd from being sent for it.
		 */
		public ScrollAnimation() {
			scroller = new Scroller(getContext());
			final int oX = (int) offset[0];
			final int oY = (int) offset[1];
			scroller.startScroll(oX, oY, -oX, -oY,
					350);
			fling = false;
			recenter = true;
		}

		@Override
		public boolean advance() {
			// Writes the scroller position into offset; when zoomed, the mediator is told so it
			// can follow the visible region.
			scroller.computeScrollOffset();
			offset[0] = scroller.getCurrX();
			offset[1] = scroller.getCurrY();
			if (scale != 1) {
				mediator.updateZoom(offset, scale);
			}
			return !scroller.isFinished();
		}
		
		@Override
		public boolean isFling() {
			return fling;
		}
		
		@Override
		public boolean isRecentering() {
			return recenter;
		}
		
	}

	/**
	 * Interpolates offset and scale linearly in wall-clock time from their starting values to the
	 * target.
	 */
	private class ZoomAnimation implements Animation {
		private final int duration;
		private final long startTime;
		private final float targetX;
		private final float targetY;
		private final float targetScale;
		private final float deltaX;
		private final float deltaY;
		private final float deltaScale;

		public ZoomAnimation(final int targetX, final int targetY,
				final float targetScale, final int duration) {
			// The deltas hold the distance from the target back to the current values.
			this.targetX = targetX;
			this.targetY = targetY;
			this.targetScale = targetScale;
			deltaX = offset[0] - targetX;
			deltaY = offset[1] - targetY;
			deltaScale = scale - targetScale;
			this.duration = duration;
			startTime = System.currentTimeMillis();
		}

		/**
		 * Reset scale and position
		 * @param duration
		 */
		public ZoomAnimation(final int duration) {
			// Target is the fitted view: offset 0,0 and scale 1.
			this(0, 0, 1.0f, duration);
		}

		@Override
		public boolean advance() {
			// Wall-clock based, so skipped frames shorten the animation rather than slowing it.
			final int time = (int) (System.currentTimeMillis() - startTime);
			// running is true while time remains, so advance() keeps returning true until
			// the duration has passed.
			final boolean running = time < duration;
			if (running) {
				// Falls from 1 to 0 over the run, e.g. 75 ms into 300 ms gives 0.75, so offset =
				// target + 0.75·delta.
				final float timePercentage = (duration - time) / (float) duration;
				offset[0] = targetX + deltaX * timePercentage;
				offset[1] = targetY + deltaY * timePercentage;
				scale = targetScale + timePercentage * deltaScale;
			} else {
				offset[0] = targetX;
				offset[1] = targetY;
				scale = targetScale;
				// On the final frame, the renderers are rebuilt for the exact target scale and the
				// toast reports it.
				rendererCache.clear();
				showZoomToast();
			}
			return running;
		}
		
		@Override
		public boolean isFling() {
			return false;
		}

		@Override
		public boolean isRecentering() {
			return false;
		}
	}
	
	/**
	 * advance returns true while more frames remain; onDraw drops the animation once it returns
	 * false.
	 */
	private interface Animation {
		boolean advance();
		boolean isFling();
		boolean isRecentering();
	}

	/**
	 * postInvalidate, unlike invalidate, may be called from outside the UI thread.
	 */
	@Override
	public void onSelected(final ImageSlot slot, boolean isCenter) {
		getRenderer(slot, isCenter);
		postInvalidate();
	}

	@Override
	public void onMetadataChanged(final ImageSlot slot, boolean isCenter) {
		// Locks the same monitor as the cache's synchronized methods, so the lookup, removal and
		// rebuild run as one step against them.
		synchronized (rendererCache) {
		    final Renderer renderer = rendererCache.get(slot);
			// Placeholders stay; other renderers are rebuilt so their overlays show the new metadata.
			if (renderer != null && !(renderer instanceof GradientRenderer)) {
				rendererCache.remove(slot);
				getRenderer(slot, isCenter);
				postInvalidate();
			}
		}
	}

	/**
	 * Gesture listener adding scrolling, pinch zoom, flings and edge taps to page.
	 */
	public class FullOnGestureListener extends TapGestureListener implements EdgeGestureListener {
		/**
		 * Width of the edge tap zones: 72 dp, e.g. 216 px at density 3.
		 */
		private final int edgeWidth;

		/**
		 * Public no-argument constructor; as an inner class it still receives the enclosing
		 * viewer, which the installer's one-parameter branch supplies.
		 */
		public FullOnGestureListener() {
			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            edgeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, displayMetrics);
		}


		@Override
		public boolean onDown(final MotionEvent e) {
			/*
			 * A new touch stops a running fling.
			 */
			if (animation != null && animation.isFling()) {
				// Other animations, such as a zoom or a recentering scroll, continue.
				animation = null;
			}
			// Returning true keeps the detector tracking the gesture, so scroll, fling and tap
			// callbacks follow.
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float vX, final float vY) {
			boolean gestureConsumed = false;
			final ImageSlot active = mediator.getActiveLoader();
			// Flings only when zoomed into a tiled image; the tile renderer supplies the scroll
			// bounds. An unconsumed fling leaves the ACTION_UP to onTouchEvent's switch.
			if (scale > 1.0f && active instanceof TileProvider) {
				Rect rect = ((RotatedTileRenderer)getRenderer((TileProvider)active, true)).computeTileRect(
						getMeasuredWidth(), getMeasuredHeight(), scale);
				
				animation = new ScrollAnimation(vX, vY, rect);
				invalidate();
				gestureConsumed = true;
			}
			return gestureConsumed;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			// A long press zooms to 100% around the pressed point.
			zoomToActualSizeAt(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			// With one pointer the image pans, vertically only when zoomed, so at fit scale a drag
			// only slides sideways toward a page flip.
			switch (e2.getPointerCount()) {
			case 1:
				offset[0] -= distanceX;
				if (scale != 1) {
					offset[1] -= distanceY;
				}
				mediator.updateZoom(offset, scale);
				break;
			case 2:
				final float spacing = spacing(e2);
				// A pointer lifted off a pinch resets its start spacing to 0; the remaining two do not
				// zoom until a new pinch starts.
				if (spacing > viewConfiguration.getScaledTouchSlop() && pinchStartSpacing > 0) {
					// The focus keeps its place: offset = start − pinchOffset·(change − 1). E.g.
					// spacing 200 → 300 gives 1.5, and pinchOffsetX 400 moves the offset 200 px
					// left of its start.
					final float scaleChange = spacing / pinchStartSpacing;
					offset[0] = startOffsetX - (pinchOffsetX * (scaleChange - 1));
					offset[1] = startOffsetY - (pinchOffsetY * (scaleChange - 1));
					scale = pinchStartScale * scaleChange;
					mediator.updateZoom(offset, scale);
					showZoomToast();
				}
				break;
			// Three or more pointers are ignored without a redraw.
			default:
				return true;
			}
			if (listener != null) {
				listener.onScrolled();
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			// Edge taps work only at fit scale with one pointer; the left edge flips with
			// direction 1, the right edge with -1.
			if (scale == 1 && e.getPointerCount() == 1) {
				final int touchX = (int) e.getX();
				if (touchX < edgeWidth) {
					return tapEdge(e, 1);
				} else if (touchX > getMeasuredWidth() - edgeWidth) {
					return tapEdge(e, -1);
				}
			}
			return false;
		}

		private int getEdgeOffset() {
			// Top of the vertically centred square tap zone, e.g. (1920 − 216) / 2 = 852.
			return (getMeasuredHeight() - edgeWidth) / 2;
		}

		private boolean tapEdge(final MotionEvent e1, final int direction) {
			boolean eventConsumed = false;
			final int halfHeight = getEdgeOffset();
			final int touchY = (int) e1.getY();
			// lastTapTime is set so that a double-tap event within 500 ms does not also reset the
			// zoom.
			if (touchY >= halfHeight && touchY <= halfHeight+edgeWidth) {
				lastTapTime = e1.getEventTime();
				flipPage(direction);
				eventConsumed = true;
			}
			return eventConsumed;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public Drawable[] getEdgeDrawables() {
			final int halfHeight = getEdgeOffset();
			// The mask halves the alpha of either colour; the themed colour is used only where the
			// API provides it.
			final int color = 0x7fffffff & (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH 
					? getContext().getResources().getColor(android.R.color.holo_blue_dark)
					:0xff0000ff);
			// One marker per edge, at the tap zone's height, using the same geometry as
			// getEdgeOffset.
			return new Drawable[] {
				new CircleDrawable(0, halfHeight, edgeWidth, 0, color),
				new CircleDrawable(getMeasuredWidth()-edgeWidth, halfHeight, edgeWidth, 180, color)
			};
		}
	}

	/* Small cache of renderers keyed by image slot. */
	 private static class RendererCache {
		
		/**
		 * Parallel arrays searched linearly; slots are compared by identity, and the first count
		 * entries are the live range.
		 */
		private final ImageSlot keys[];
		private final Renderer renderers[];
		private int count;
		
	    RendererCache(int maxCount) {
	    	keys = new ImageSlot[maxCount];
	    	renderers = new Renderer[maxCount];
	    }
	    
	    private synchronized void put(final ImageSlot slot, final Renderer renderer) {
	    	int index = indexOf(slot);
	    	if (index == -1) {
	    		// When one more new slot would make count+1 equal the capacity, everything is
	    		// dropped first, so all cached renderers are rebuilt afterwards.
	    		if (count+1==keys.length) {
	    			clear();
	    		}
	    		index = count++;
	    	}
	    	keys[index] = slot;
	    	renderers[index] = renderer;
	    }
	    
	    private synchronized void remove(final ImageSlot slot) {
	    	final int index = indexOf(slot);
	    	if (index >= 0) {
	    		keys[index] = null;
	    		renderers[index] = null;
	    		// count shrinks only when the last entry is removed; an earlier removal leaves a
	    		// null entry inside the live range.
	    		if (index+1==count) {
	        		count--;
	        	}
	    	}
	    }
	    
	    /**
	     * Not synchronized itself; it is only called from the synchronized methods.
	     */
	    private int indexOf(final ImageSlot slot) {
	    	int index = -1;
	    	for (int i=0; i<count; i++) {
	    		// Identity, not equals, so a different slot object for the same image is not
	    		// found.
	    		if (slot == keys[i]) {
	    			index = i;
	    			break;
	    		}
	    	}
	    	return index;
	    }
	    
	    private synchronized Renderer get(final ImageSlot slot) {
	    	final int index = indexOf(slot);
	    	return index == -1 ? null : renderers[index];
	    }
	    
	    private synchronized void clear() {
	    	for (int i=0; i<count; i++) {
	    		keys[i] = null;
	    		renderers[i] = null;
	    	}
	    	count = 0;
	    }
	}
}
