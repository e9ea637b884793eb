package com.lorsalor.filesystem;

public abstract class CancelableTask implements Runnable {
    private boolean finished;
    /**
     * Volatile so a change made from another thread is seen without locking.
     */
    protected volatile boolean running = true;

    /**
     * Clears running only while finished is false and returns whether it did.
     * mayInterruptIfRunning is not read.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancel = false;
        if (!finished) {
            running = false;
            cancel = true;
        }
        return cancel;
    }

    /**
     * @return true if the Task has been canceled
     */
    public boolean isCancelled() {
        return !running;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
