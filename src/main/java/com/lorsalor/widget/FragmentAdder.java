/*
 * Queues dialog fragments until an activity is attached and not finishing, then shows them on the
 * main thread. addFragment queues a task and setActivity attaches the target; both then call
 * flush. On the main looper flush runs the queue at once; otherwise it posts this Runnable with
 * runOnUiThread. run drains the queue only when an activity is set and not finishing, so tasks
 * added before then wait for a later flush. Every public entry point locks this instance, which
 * also guards the pending list.
 */
package com.lorsalor.widget;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A utility for safely adding fragments while checking for isFinishing.
 */
public class FragmentAdder implements Runnable {
    private Activity activity;

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        flush();
    }

    @Override
    public synchronized void run() {
        if (activity != null && !activity.isFinishing()) {
            for (PendingTask task : pending) {
                task.execute(activity);
            }
            // Cleared only after every queued task has executed, so each fragment is shown at most
            // once per successful drain.
            pending.clear();
        }
    }

    private void flush() {
        if (activity != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // run is synchronized too, but the caller already holds this monitor, and Java
                // locks are reentrant.
                run();
            }
            else {
                // The posted run takes the monitor later on the UI thread and reads whatever
                // activity is current then.
                activity.runOnUiThread(this);
            }
        }
    }

    private static abstract class PendingTask {
        protected final String tag;
        protected PendingTask(String tag) {
            this.tag = tag;
        }

        protected abstract void execute(Activity activity);
    }

    private static class AddFragmentTask extends PendingTask {
        private final android.support.v4.app.DialogFragment fragment;

        private AddFragmentTask(android.support.v4.app.DialogFragment fragment, String tag) {
            super(tag);
            this.fragment = fragment;
        }

        @Override
        protected void execute(Activity activity) {
            if (activity instanceof android.support.v4.app.FragmentActivity) {
                final android.app.FragmentManager fragmentManager = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager();
                // A fragment with the same tag is already showing, so this one is skipped but
                // still removed from the queue.
                if (fragmentManager.findFragmentByTag(tag) == null) {
                    fragment.show(fragmentManager, tag);
                }
            }
            else {
                // The exception leaves run before pending.clear, so the queue keeps every task.
                throw new RuntimeException("Requires FragmentActivity");
            }
        }
    }

    private final ArrayList<PendingTask> pending = new ArrayList<>(2);

    public synchronized void addFragment(android.support.v4.app.DialogFragment fragment, String tag) {
        pending.add(new AddFragmentTask(fragment, tag));
        flush();
    }
}
