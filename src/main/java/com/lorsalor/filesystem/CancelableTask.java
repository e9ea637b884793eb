package com.lorsalor.filesystem;

public abstract class CancelableTask implements Runnable {
    private boolean cancelable;
    /**
     * Volatile so a change made from another thread is seen without locking.
     */
    protected volatile boolean running = true;

    /**
     * Clears running only while cancelable is false and returns whether it did.
     * mayInterruptIfRunning is not read.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancel = false;
        if (!cancelable) {
            running = false;
            cancel = true;
        }
        return cancel;
    }

    /**
     * @return true if the Task has been canceled
     */
    public boolean isRunning() {
        return !running;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
