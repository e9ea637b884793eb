package com.lorsalor.util;

import java.util.Comparator;

public abstract class Job implements Comparable,Runnable{
    static public final Comparator<Job> priorityComparator=new Comparator<Job>(){
        public int compare(Job left, Job right){
            return compareByPriority(left, right);
        }
        public int compareByPriority(Job left, Job right){
            // Compares without subtraction, so no priorities can overflow the result.
            return (left.priority<right.priority ? -1 : (left.priority==right.priority ? 0 : 1));
        }
    };
    /**
     * State is used to avoid considering the job again.
     * 1 indicates the job was marked finished
     * 0 waiting, active
     * -1 Marked canceled.
     */
    protected int state;
    /**
     * The priority of the job; lower numbers run first.
     */
    private int priority;

    public int compareTo(Object object){
        // A non-Job argument throws ClassCastException.
        return comparePriority((Job)object);
    }

    /**
     * Makes a cancelled job eligible again. JobQueue drops only jobs whose state is -1.
     */
    public void reset(){
        state=0;
    }

    public void cancel(){
        state=-1;
    }

    public boolean isCompleted(){
        return state==1;
    }

    public boolean isCancelled(){
        return state==-1;
    }

    public int getPriority(){
        return priority;
    }

    public void setPriority(int newPriority){
        priority=newPriority;
    }

    public void setState(int state){
        this.state=state;
    }
    /**
     * Compare based on the priority
     *
     * @return this job's priority - the other job's priority
     */
    public int comparePriority(Job job){
        // For example, priorities 3 and 5 give -2.
        return priority-job.priority;
    }
}
