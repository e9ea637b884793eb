/*
 * Shows the thumbnail with a title of up to two lines, vertically centred to its right in a box as
 * tall as the thumbnail. The view is as tall as the thumbnail unless the title measures taller,
 * but the title is still laid out within the thumbnail height.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lorsalor.widget.ImageMediator;

public class TwoLineThumbnailView extends BaseThumbnailView {
    public TwoLineThumbnailView(Context context, ImageMediator mediator) {
        super(context, mediator);
        titleView.setLines(2);
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.makeMeasureSpec(thumbSize, View.MeasureSpec.EXACTLY);
        titleView.measure(View.MeasureSpec.makeMeasureSpec(width - textLeft, View.MeasureSpec.AT_MOST), height);
        setDimensions(width,
                Math.max(thumbSize, titleView.getMeasuredHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        titleView.layout(textLeft, 0, textLeft + titleView.getMeasuredWidth(), thumbSize);
    }


}
