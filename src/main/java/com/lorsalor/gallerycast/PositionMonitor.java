/*
 * Runs a loop that reads the stream position and forwards only changed values to the listener
 * list. The loop stops on terminate() or after more than three reads fail in a row. pause() only
 * sets a flag, so the loop sees it at its next wait, while resumePolling() and terminate() notify
 * the monitor to wake it early.
 */
package com.lorsalor.gallerycast;

import java.io.IOException;

/**
 * Polls the stream position about every 900 ms on its own thread and reports only changes. It
 * starts itself on construction and begins paused until resumePolling() is called.
 */
public class PositionMonitor extends Thread {

    private final MediaStream connection;
    private final ListenerList listener;
    private boolean running = true;
    /**
     * MIN_VALUE marks that nothing has been reported yet, so the first read is forwarded.
     */
    private int lastPosition = Integer.MIN_VALUE;
    private volatile boolean paused = true;
    private long lastPollTime;
    private int errorCount;

    public PositionMonitor(MediaStream connection, ListenerList listener) {
        super("PositionMonitor");
        this.connection = connection;
        this.listener = listener;
        start();
    }

    @Override
    public void run() {
        while (running) {
            // This is the time left in the 900 ms period. For example, a poll 300 ms ago gives a
            // 600 ms wait, and a value of zero or less skips the wait.
            long sleepTime = 900 - (System.currentTimeMillis() - lastPollTime);
            if (paused || sleepTime > 0) synchronized (this) {
                try {
                    // wait(0) blocks until resumePolling() or terminate() calls notify.
                    wait(paused ? 0 : sleepTime);
                } catch (InterruptedException ignored) {
                }
                if (!running) {
                    break;
                }
                if (paused) {
                    continue;
                }
            }
            lastPollTime = System.currentTimeMillis();
            try {
                int position = connection.getPosition();
                if (position != lastPosition) {
                    listener.notifyPosition(position);
                    lastPosition = position;
                }
                errorCount = 0;
            } catch (IOException e) {
                // Each success resets errorCount, so only a fourth failure in a row ends the loop.
                if (++errorCount > 3) {
                    running = false;
                }
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public synchronized void resumePolling() {
        if (paused) {
            paused = false;
            notify();
        }
    }

    public synchronized void terminate() {
        running = false;
        notify();
    }
}
