/*
 * Stand-in for Play services' PendingResult (its name is not written in the project's source):
 * the answer to one request sent by the GoogleApiClient stand-in. The result is made by create
 * on the thread that reads the receiver's replies (so await works on any thread, the callback
 * thread included); a result callback runs on the client's callback thread.
 */
package com.google.android.gms.common.api;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Unlike Play services' PendingResult, this one has no timed await and no cancel, and await here
 * does not throw on the main thread as the library's does.
 */
public abstract class PendingResult<R extends Result> {
    private final CountDownLatch done = new CountDownLatch(1);
    private boolean completing;
    private R result;
    private ResultCallback<? super R> callback;
    Executor callbackThread;

    /** Makes the result from the status and the receiver's reply (null when there is none) */
    protected abstract R create(Status status, JSONObject reply);

    /** Blocks until the reply, a failure or an interrupt */
    public final R await() {
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                complete(new Status(Status.INTERRUPTED), null);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public final void setResultCallback(ResultCallback<? super R> callback) {
        R r;
        synchronized (this) {
            if (result == null) {
                this.callback = callback;
                return;
            }
            r = result;
        }
        deliver(callback, r);
    }

    final void complete(Status status, JSONObject reply) {
        synchronized (this) {
            if (completing) {
                return;
            }
            completing = true;
        }
        R r = create(status, reply);
        ResultCallback<? super R> cb;
        synchronized (this) {
            result = r;
            cb = callback;
        }
        done.countDown();
        if (cb != null) {
            deliver(cb, r);
        }
    }

    private void deliver(final ResultCallback<? super R> cb, final R r) {
        callbackThread.execute(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }
}
