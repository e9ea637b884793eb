/*
 * Lazily creates one shared pool of three named read-ahead threads for background reads, and
 * offers DIRECT_EXECUTOR, which runs each task at once on the caller's thread.
 */
package com.lorsalor.readahead;

import com.lorsalor.thread.NamedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReadAheadPool {
    /**
     * Stays null until the first getExecutor call; after that every call returns this same pool.
     */
    private static ThreadPoolExecutor pool;

    public static Executor getExecutor() {
        if (pool == null) {
                // Core and maximum sizes are equal and the queue is unbounded, so tasks beyond
                // three wait in the queue rather than adding threads.
                pool = new ThreadPoolExecutor(3,
                        3,
                        60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new NamedThreadFactory("ReadAheadThread", 4));
                // Lets even core threads end after 60 seconds idle, so an unused pool shrinks to
                // no threads.
                pool.allowCoreThreadTimeOut(true);
        }
        return pool;
    }

    public static final Executor DIRECT_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };
}
