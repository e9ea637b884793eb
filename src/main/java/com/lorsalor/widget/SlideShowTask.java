/*
 * Runs a timed slide show over the images in a grid's adapter as an AsyncTask. onPreExecute
 * switches the controller to SLIDESHOW and keeps the screen on. When the random preference is set,
 * it also shuffles the adapter, keeping a non-media first item and the current item at the front.
 * The background loop sleeps for the configured delay and publishes the index of the next
 * BaseImage, and showPage moves the viewer there on the UI thread. When no next image exists the
 * task cancels itself; cancellation and completion both restore the adapter order, the screen and
 * NORMAL mode, then tell the listener.
 */
package com.lorsalor.widget;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;

import java.util.Comparator;

public class SlideShowTask<T extends MetaFile> extends AsyncTask {
        private final FullScreenController controller;
        private final AbsListView gridView;
        private final ImageMediator navigator;
        private final SlideShowListener listener;
        private final SharedPreferences prefs;
        private final boolean loop;
        /**
         * Holds the adapter's order from before shuffling; it stays null when no shuffle happened,
         * so restoreViewer leaves the order alone.
         */
        private Comparator<? super T> comparator;

    @Override
    protected Object doInBackground(Object[] params) {
        return runSlideShow();
    }

    @Override
    protected void onPostExecute(Object result) {
        onSlideShowDone((Void)result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showPage((Integer[])values);
    }

    public interface SlideShowListener {
            public void onSlideShowEnd();
        }

        public SlideShowTask(FullScreenController controller, AbsListView gridView,
                             ImageMediator navigator, SlideShowListener listener) {
            this.controller=controller;
            this.gridView=gridView;
            this.navigator=navigator;
            this.listener=listener;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(controller.activity);
            // Looping is read once here, so changing the preference during a show takes effect
            // only in the next task.
            loop = prefs.getBoolean("slideShowLoop", false);
        }

        /**
         * When random order is on, a non-empty adapter is shuffled. The old comparator is kept so
         * restoreViewer can put the original order back.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            boolean reorder=prefs.getBoolean("slideShowRandom", false);
            controller.setMode(FullScreenController.DisplayMode.SLIDESHOW);
            controller.viewer.setKeepScreenOn(true);
            MetaFile current;
            int currentPosition=navigator.getPosition();
            // A navigator position of Integer.MAX_VALUE is treated as no current page, so zoom is
            // reset only when a page is open.
            if(currentPosition != Integer.MAX_VALUE) {
                controller.viewer.resetZoom(false);
            }
            if(reorder && getAdapter().getCount() > 0) {
                SortedArrayAdapter<T> adapter = getAdapter();
                if(currentPosition==Integer.MAX_VALUE)
                    current=null;
                else
                    current = adapter.getItem(currentPosition);
                MetaFile first=adapter.getItem(0);
                comparator = adapter.shuffle();
                // A first item that is not a MediaFile is swapped back to index 0 and the current
                // item goes right after it; with a header at 0 and the current image at 7 before
                // shuffling, the header returns to 0 and that image lands at 1.
                int startSwap=0;
                if(!(first instanceof MediaFile)) {
                    adapter.swap(0, adapter.indexOf(first));
                    startSwap++;
                }
                if(current != null) {
                    adapter.swap(startSwap, adapter.indexOf(current));
                }
            }
        }

        private int findNextIndex(int afterThisPosition) {
            SortedArrayAdapter<T> adapter=getAdapter();
            if(afterThisPosition==Integer.MAX_VALUE)
                afterThisPosition=-1;
            // Integer.MAX_VALUE is returned when no BaseImage follows the position, and
            // scheduleNext cancels the task on that value.
            int base=Integer.MAX_VALUE;
            if(adapter !=null) {
                // The scan locks the adapter so that other code synchronizing on it cannot
                // interleave with the count and item reads.
                synchronized (adapter) {
                    for (int index = afterThisPosition + 1; index < adapter.getCount(); index++) {
                        Object item =  adapter.getItem(index);
                        if (item instanceof BaseImage) {
                            base=index;
                            break;
                        }
                    }
                }
                // Wrapping needs looping on and a real start position; the recursive call passes
                // -1, so it cannot wrap again. With 10 items, the last image at 9 and looping on,
                // the search after 9 restarts from index 0.
                if(base == Integer.MAX_VALUE && loop && afterThisPosition != -1) {
                    // back to the begining
                    base = findNextIndex(-1);
                }
            }
            return base;
        }


        /**
         * Schedules the next page to be displayed
         */
        private void scheduleNext(int afterPosition) {
            int next = findNextIndex(afterPosition);
            if(next == Integer.MAX_VALUE) {
                cancel(false);
            } else {
                publishProgress(new Integer[]{next});
            }
        }

        protected Void runSlideShow(Void... args) {
            SortedArrayAdapter<T> adapter=getAdapter();
            // The delay is stored as a string of seconds; "3" gives 3000 ms, and an unparsable
            // value keeps the 5000 ms default.
            String delayString=prefs.getString("slideShowDelay", "5");
            long delayMillis=5000;
            try {
                delayMillis = Long.parseLong(delayString)*1000;
            } catch (NumberFormatException e) {
                // drop through
            }
            // first flip, since is is at position max
            int current = navigator.getPosition();
            // When nothing is shown or the last item is shown, the first image is published at
            // once instead of after a full delay.
            if(current == Integer.MAX_VALUE || current == adapter.getCount()-1) {
                scheduleNext(-1);
            }
            while(!isCancelled()) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // An interrupted sleep goes straight back to the cancellation check without
                    // advancing.
                    continue;
                }
                scheduleNext(navigator.getPosition());
            }
            return null;
        }

        private SortedArrayAdapter<T> getAdapter() {
            return (SortedArrayAdapter<T>) gridView.getAdapter();
        }

        // shows the published page on the UI thread
        protected void showPage(Integer... next) {
            super.onProgressUpdate(next);
            if(isCancelled() || next.length != 1)
                return;
            int nextPage=next[0];
            // When the target is exactly the following page, the viewer flips one page in the
            // direction given by navigator.invert(1); any other jump, such as a wrap to the start,
            // sets the position directly.
            int currentPage=navigator.getPosition()+1;
            if(currentPage == nextPage) {
                controller.viewer.flipPage(navigator.invert(1));
            } else {
                navigator.setPosition(nextPage);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            restoreViewer();
        }

        protected void onSlideShowDone(Void aVoid) {
            super.onPostExecute(aVoid);
            restoreViewer();
        }

        private void restoreViewer() {
            if(comparator != null) {
                SortedArrayAdapter<T> adapter=getAdapter();
                if (adapter != null)
                    adapter.setComparator(comparator);
            }
            controller.viewer.setKeepScreenOn(false);
            controller.setMode(FullScreenController.DisplayMode.NORMAL);
            listener.onSlideShowEnd();
        }
    }
