package com.lorsalor.widget;

import com.lorsalor.util.Job;
import com.lorsalor.util.JobQueue;

/**
 * Queue for rendering jobs.
 */
public class RendererJobQueue extends JobQueue<Refreshable>
{
    public RendererJobQueue() {
        super("RendererJobQueue",4);
    }

    /**
     * Every job here is a Refreshable, and running it means calling refresh().
     */
    @Override
    protected void runJob(Job job) {
        ((Refreshable) job).refresh();
    }

    /**
     * Wait until the queue is empty, then submit this one
     * @param refreshable job to submit
     */
    public synchronized void enqueue(Refreshable refreshable)
    {
        while(!jobs.isEmpty())
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
            }
        }
        addJob(refreshable, (Job) refreshable);
    }
}
