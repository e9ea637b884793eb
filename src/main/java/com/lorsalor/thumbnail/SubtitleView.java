/*
 * Measures a one-line title and a subtitle into the space to the right of the thumbnail and stacks
 * them there.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.ImageMediator;

/**
 * A thumbnail view with a title line and a subtitle line
 */
public class SubtitleView extends BaseThumbnailView {
    private final TextView subtitleView;

    public SubtitleView(Context context, ImageMediator mediator) {
        super(context, mediator);
        titleView.setLines(1);
        subtitleView = createLeftLabel();
    }

    public void setSubtitle(CharSequence text) {
        // text must not be null; text equal to the current text is not set again, which avoids
        // redundant updates of the label.
        if (!text.equals(subtitleView.getText())) {
            subtitleView.setText(text);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Each label gets exactly half the thumbnail height and at most the width to the right of
        // textLeft.
        int height = View.MeasureSpec.makeMeasureSpec(thumbSize / 2, View.MeasureSpec.EXACTLY);
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width - textLeft, View.MeasureSpec.AT_MOST);
        titleView.measure(widthMeasureSpec, height);
        subtitleView.measure(widthMeasureSpec, height);
        // The view is at least as tall as the thumbnail, and taller only if the two labels
        // together need more room.
        setDimensions(width,
                Math.max(thumbSize, titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        titleView.layout(textLeft, 0, textLeft + titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
        // The subtitle fills the space from below the title to the bottom of the view.
        subtitleView.layout(textLeft, titleView.getMeasuredHeight(), textLeft + subtitleView.getMeasuredWidth(),
                getMeasuredHeight());
    }
}
