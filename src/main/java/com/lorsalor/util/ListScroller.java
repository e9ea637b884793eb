package com.lorsalor.util;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Coalesces scroll requests: far targets are jumped to once, in a single posted run.
 */
public class ListScroller implements Runnable{
    private boolean scrollPending;
    /**
     * Position where the last pending scroll will go.
     * Additional scroll requests must update this value
     */
    private int pendingPosition;
    private final AbsListView view;

    /**
     * Scroll so that the given position is at the top 1/3 of the screen.
     * @param position Position to scroll too
     * @param view view to scroll
     */
    static public void scrollToPosition(int position, AbsListView view){
        if (view instanceof ListView){
            /**
             * Place the selection a third of the way down the list.
             */
            ListView listView=(ListView)view;
            // A measured height of 900 puts the row 300 px below the top.
            listView.setSelectionFromTop(position, listView.getMeasuredHeight()/3);
        } else{
            view.setSelection(position);
        }
    }
    /**
     * @param view view to scroll
     */
    public ListScroller(AbsListView view){
        this.view=view;
    }

    @Override
    public void run(){
        scrollToPosition(pendingPosition, view);
        // Cleared after the jump, so the next far request posts again.
        scrollPending=false;
    }

    public void scrollTo(int position){
        final int start=view.getFirstVisiblePosition();
        // Number of visible rows; first 10 and last 19 give 10.
        final int range=view.getLastVisiblePosition()-start+1;
        // While a jump is posted, later calls only move its target.
        if (scrollPending){
            pendingPosition=position;
            return;
        } else if (Math.abs(position-start)>range){
            pendingPosition=position;
            if (!scrollPending){
                /**
                 * Post a jump to happen later; the view scrolls to pendingPosition.
                 */
                view.post(this);
                scrollPending=true;
            }
        } else{
            /**
             * Target is close; animate the scroll.
             */
            view.smoothScrollToPosition(position);
        }
    }
}
