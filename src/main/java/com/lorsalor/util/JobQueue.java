package com.lorsalor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The JobQueue contains the job list.
 *  In addition, jobs have priorities, where the lower the number, the higher
 *  the priority.
 *  To implement a job, sub-class Job and put the code in #run().
 *  Then, call {@link #addJob(Object, Job)}.
 *  id is a unique identifier for the job.
 */
public class JobQueue<T> extends Thread{
	/**
	 * One worker thread runs one job at a time, choosing the lowest priority number. Ties follow
	 * HashMap iteration order.
	 */
	protected final HashMap<T,Job> jobs=new HashMap<T,Job>();
	private boolean running=true;
    private volatile Job current;
    /**
     * @param name Name of the thread
     * @param queueThreadPriority The priority of the job queue thread
     */
    public JobQueue(String name, int queueThreadPriority){
        super(name);
        setPriority(queueThreadPriority);
    }
    public JobQueue(){
        this("PrioritizeJobQueue", 4);
    }
	public synchronized Job addJob(T id, Job job){
        // A job with the same id replaces the waiting one, which is returned.
        Job oldJob=jobs.put(id, job);
		// Wakes the worker if it is waiting on an empty map.
		notify(); // wake-up
        if (oldJob!=null){
            if (current!=null && oldJob.equals(current)){
                oldJob.cancel();
            }
        }
		return oldJob;
	}

    public synchronized Job getJob(T id){
        return jobs.get(id);
    }
    /**
     * Cancel job. The queue thread drops it on its next pass.
     * @param id
     * @return the canceled job
     */
    public synchronized Job cancelJob(T id){
        Job job=jobs.get(id);
        if (job!=null){
            job.cancel();
        }
        return job;
    }

	@Override
	public void run(){
		while (running){
            Job job;
            synchronized (this){
                // After a wake-up the map may still be empty; the scan then finds no id and the
                // loop repeats.
                if (jobs.isEmpty()){
                    try{
                        wait();
                    } catch (InterruptedException exception){
                        // An interrupt does not stop the worker; only shutdown clears running.
                        continue;
                    }
                }
                int priority=Integer.MAX_VALUE;
                T id=null;
                Iterator<Map.Entry<T,Job>> entries=jobs.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<T,Job> entry=entries.next();
                    if (entry.getValue().isCancelled()) {
                        // Removing through the iterator is what keeps removal during a HashMap
                        // scan from throwing ConcurrentModificationException.
                        entries.remove();
                        notify();
                    } else if (id == null || entry.getValue().getPriority() < priority) {
                        priority=entry.getValue().getPriority();
                        id=entry.getKey();
                    }
                }
                if (id==null){
                    job=null;
                } else{
                    // Removed before it runs, so cancelJob for this id returns null while the job
                    // runs.
                    job=jobs.remove(id);
                    notify(); // wake-up any waiters so they can stop waiting for jobs.
                }
            }
            // run the job outside of the lock.
            if (job!=null){
                // Outside the lock, so addJob and cancelJob do not wait for the job to finish.
                current=job;
                runJob(job);
                current=null;
            }
        }
	}
	protected void runJob(Job job){
		job.run();
	}
	/**
	 * Halt job queue
	 */
	synchronized public void shutdown(){
		// The worker exits at its next loop check. A job already running is cancelled.
		running=false;
        if (current!=null){
            current.cancel();
        }
		notify();
	}
}
