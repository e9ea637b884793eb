/*
 * Creates threads named with the given name, a dash and a number counting up from 1 for each
 * factory. All threads get the same priority. The AtomicInteger keeps numbers unique across
 * concurrent calls.
 */
package com.lorsalor.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger threadNumber = new AtomicInteger(1);
  private final String prefix;
  private final int priority;

  public NamedThreadFactory(String name, int priority) {
    prefix = name + "-";
    this.priority = priority;
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r, prefix + threadNumber.getAndIncrement());
    // setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to MAX_PRIORITY.
    t.setPriority(priority);
    return t;
  }
}
