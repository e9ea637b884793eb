/*
 * Adds a right-aligned label to the subtitle row of SubtitleView, placed after the parent has laid
 * out its title and subtitle.
 */
package com.lorsalor.thumbnail;

import android.content.Context;
import android.widget.TextView;

import com.lorsalor.widget.ImageMediator;

public class SubtitleRightView extends SubtitleView implements CaptionedView {
    private final TextView subtitleRightView;

    public SubtitleRightView(Context context, ImageMediator mediator) {
        super(context, mediator);
        subtitleRightView = createRightLabel();
    }

    @Override
    public void setSubtitleRight(CharSequence subtitle) {
        subtitleRightView.setText(subtitle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measured with the parent's own specs, so the label may be as wide as the whole view.
        subtitleRightView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = getMeasuredWidth();
        // Sits against the right edge, from the bottom of the title to the bottom of the view,
        // sharing the row with the left subtitle.
        subtitleRightView.layout(
                width - subtitleRightView.getMeasuredWidth(),
                titleView.getMeasuredHeight(),
                width,
                getMeasuredHeight());
    }
}
