package com.lorsalor.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.lanmebex.resources.Resources2;

public class ViewUtils{
	/**
	 * Convert dp to pixel:
	 * int pixel = (int)(metrics.densityDpi/160f * dp);
	 * 
	 * @param dp
	 * @param context
	 * @return
	 */
	public static int dpToPx(float dp, Context context){
		final float pixelPerInch=context.getResources().getDisplayMetrics().densityDpi;
		// 160 dpi is one pixel per dp; 320 dpi and 8 dp give 16 px. The result is truncated.
		return (int)(pixelPerInch/DisplayMetrics.DENSITY_DEFAULT*dp);
	}
	public static void applyTwoLineStyle(TextView view){
		// Sets two lines, so the height measured from this style spans two lines.
		view.setLines(2);
		view.setTextAppearance(view.getContext(), Resources2.StyleRes.NormalText);
	}

	/**
	 * MIN_VALUE means not yet measured. The first caller's context fixes the value for the
	 * process.
	 */
	private static int twoLineHeight=Integer.MIN_VALUE;
	/**
	 * Measures the height of a styled text view once and caches the result.
	 *
	 * @param context a Context to create a new view
	 * @return the measured height
	 */
	public static int measureTwoLineHeight(Context context){
		if (twoLineHeight==Integer.MIN_VALUE){
			TextView textView=new TextView(context);
			applyTwoLineStyle(textView);
			// UNSPECIFIED lets the view take its natural size; the 1024 is ignored.
			final int size=View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.UNSPECIFIED);
			textView.measure(size, size);
			twoLineHeight=textView.getMeasuredHeight();
		}
		return twoLineHeight;
	}
	static public boolean isOnMainThread(){
		Looper looper=Looper.getMainLooper();
		Thread uiThread=looper.getThread();
		Thread thread=Thread.currentThread();
		return uiThread==thread;
	}
	/**
	 * Retrieve the handler from the view and execute the runnable on the UI thread
	 * @param view
	 * @param runnable
	 */
	public static void runOnUiThread(View view, Runnable runnable){
		Handler handler=view.getHandler();
		// getHandler is null while the view is not attached to a window.
		if (handler==null){
			Context context=view.getContext();
			if (context instanceof Activity){
				((Activity)context).runOnUiThread(runnable);
			} else{
				// This view is not attached to a window yet.
				new Handler(Looper.getMainLooper()).post(runnable);
				return;
			}
		} else{
			handler.post(runnable);
		}
	}
}
