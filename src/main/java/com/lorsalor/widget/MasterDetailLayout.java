/*
 * Hands pane sizing to a ViewController. onMeasure takes the whole size it is given, asks the
 * controller for cells and measures each child exactly to its cell. onLayout then places the
 * children that are not GONE from left to right, each centred vertically. Without a controller no
 * child is measured, and children beyond the number of cells keep their earlier measured size.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out side by side, each in the cell its ViewController computes for the current
 * size: child 0 is the secondary pane (the list), child 1 the primary one (the viewer). A cell may
 * hide its child. Space the cells leave over is shared out evenly around them.
 */
public class MasterDetailLayout extends ViewGroup {

    public enum Orientation {
        LANDSCAPE
    }

    /**
     * Size and visibility of one pane.
     */
    public static class Cell {
        public final int visibility;
        public final int width;
        public final int height;
        public final int weight;

        public Cell(int visibility, int width, int height, int weight) {
            this.visibility = visibility;
            this.width = width;
            this.height = height;
            this.weight = weight;
        }
    }

    public interface ViewController {
        Cell[] computeCells(int width, int height);

        Orientation getOrientation();
    }

    private ViewController viewController;

    public MasterDetailLayout(Context context) {
        super(context);
    }

    public MasterDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewController(ViewController viewController) {
        this.viewController = viewController;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Takes the spec sizes whatever their mode.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (viewController == null) {
            return;
        }
        final Cell[] cells = viewController.computeCells(width, height);
        for (int i = 0; i < getChildCount() && i < cells.length; i++) {
            final View child = getChildAt(i);
            // Visibility is set during measure, so a controller can hide a pane just by returning
            // GONE for that size.
            child.setVisibility(cells[i].visibility);
            if (cells[i].visibility != GONE) {
                // Negative cell sizes are clamped to 0 before they go into a MeasureSpec.
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(cells[i].width, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(cells[i].height, 0), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int used = 0;
        int shown = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // INVISIBLE children still take their width and their share of margin; only GONE ones
            // are left out.
            if (child.getVisibility() != GONE) {
                used += child.getMeasuredWidth();
                shown++;
            }
        }
        if (shown == 0) {
            // This also keeps the margin division below from dividing by zero.
            return;
        }
        // For example, a 1000-wide layout with children 300 and 400 wide has 300 free, split into
        // 4 half-gaps of 75: the children sit at 75..375 and 525..925. Negative free space counts
        // as 0, so children that overflow are packed with no gaps.
        final int margin = Math.max(r - l - used, 0) / (shown * 2);
        final int height = b - t;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                x += margin;
                // A child taller than the layout gets a negative top and overflows equally above
                // and below.
                final int top = (height - child.getMeasuredHeight()) / 2;
                child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + margin;
            }
        }
    }
}
