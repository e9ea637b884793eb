/*
 * Checks two behaviours of JobQueue: a job blocked inside run when shutdown is called ends up
 * marked cancelled, and a job given priority Integer.MAX_VALUE still gets run.
 */
package com.lorsalor.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JobQueueTest {

    @Test
    public void shutdownCancelsTheRunningJob() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Job job = new Job() {
            @Override
            public void run() {
                started.countDown();
                try {
                    // The wait is bounded, so run returns within five seconds even if shutdown
                    // neither interrupts nor releases it.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        };
        final JobQueue<String> queue = new JobQueue<>();
        queue.start();
        queue.addJob("slot", job);
        // Shutdown must wait until run has begun, so that the test covers a running job rather
        // than a queued one.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        queue.shutdown();
        assertTrue(job.isCancelled());
        release.countDown();
    }

    @Test
    public void aJobOfTheLowestPriorityRuns() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final Job job = new Job() {
            @Override
            public void run() {
                ran.countDown();
            }
        };
        job.setPriority(Integer.MAX_VALUE);
        final JobQueue<String> queue = new JobQueue<>();
        queue.start();
        queue.addJob("last", job);
        try {
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            // This is in finally so that the queue is shut down even when the assertion fails.
            queue.shutdown();
        }
    }
}
