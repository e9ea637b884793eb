package com.lorsalor.gallerycast;

import android.os.Handler;
import android.os.Looper;

import com.lorsalor.source.current.CurrentSource;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A single worker thread that runs queued Commands one at a time. Status, completion and ready
 * callbacks are posted to the main looper. The constructor does not start the thread.
 */
public class RemoteCommandExecutor extends Thread {

    /**
     * This command supersedes everything queued. It ends the run loop after it executes.
     */
    public final Command disconnectCommand = new Command() {

        @Override
        public int getStatus() {
            return R.String.disconnect;
        }

        @Override
        public boolean execute(MediaStream connection) {
            // Stop failures are ignored, so the current source is always cleared.
            try {
                if (connection!=null) {
                    connection.stop();
                }
            } catch (Exception ignored) {
            }
            CurrentSource.setCurrentSource(null);
            // execute runs on the worker thread, so the loop exits right after this command.
            running = false;
            // false, so no onComplete is posted.
            return false;
        }

        @Override
        public boolean supersedes(Command other) {
            // Anything else is irrelevant
            return true;
        }

        @Override
        public void onComplete() {
        }

        @Override
        public boolean runsWithoutConnection() {
            return true;
        }

    };
    private final LinkedList<Command> queue = new LinkedList<>();
    private final Handler handler;
    private CommandListener listener;
    private boolean running = true;
    private final Runnable notifier = new Runnable() {
        @Override
        public void run() {
            if (listener !=null) {
                listener.hideProgress();
            }
        }
    };

    public interface CommandListener extends IoErrorListener, RenderListener {
    }

    private class StatusRunnable implements Runnable {

        public StatusRunnable(int status) {
            this.status = status;
        }

        private final int status;
        @Override
        public void run() {
            if (listener !=null) {
                // The status goes out through showProgress, with 0 as the second argument.
                listener.showProgress(status, 0);
            }
        }
    }

    public interface Command {

        public int getStatus();

        /**
         * @return true if the command is complete, in which case onComplete is posted to the
         * main thread
         */
        public boolean execute(MediaStream renderer) throws IOException;

        boolean supersedes(Command other);

        /** Called on the main thread after execute returned true */
        void onComplete();

        /**
         * @return true if this Command can be executed without a connection to the Renderer
         */
        boolean runsWithoutConnection();

    }

    public RemoteCommandExecutor(CommandListener listener) {
        super("RemoteCommandExecutor");
        setListener(listener);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public RemoteCommandExecutor() {
        this(null);
    }

    @Override
    public void run() {
        while (running) {
            Command command = null;
            synchronized (queue) {
                command = queue.poll();
                if (command == null) {
                    try {
                        // Waiting releases the queue lock. After waking, the loop rechecks running
                        // and polls again.
                        queue.wait();
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
            }
            MediaStream connection = CurrentSource.getCurrentSource();
            // With no current source, a command whose runsWithoutConnection() is false is dropped.
            // One returning true still runs, with a null connection.
            if (connection == null) {
                if (!command.runsWithoutConnection()) {
                    continue;
                }
            }
            int status = command.getStatus();
            // Integer.MIN_VALUE from getStatus means no status. Neither the status nor the ready
            // notifier is posted then.
            if (status != Integer.MIN_VALUE) {
                handler.post(new StatusRunnable(status));
            }
            try {
                boolean complete = command.execute(connection);
                if (complete) {
                    handler.post(new CompletionRunnable(command));
                }
            } catch (IOException e) {
                // IO errors reach the listener on this worker thread, not the main thread.
                if (listener != null) {
                    listener.onError(e);
                }
            }
            if (status!=Integer.MIN_VALUE) {
                handler.post(notifier);
            }
        }
    }

    public void enqueue(Command command) {
        synchronized (queue) {
            // Queued commands that the new one supersedes are removed before it is appended.
            // notify wakes the worker if it is idle.
            for (Iterator<Command> queueIt = queue.iterator(); queueIt.hasNext();) {
                if (command.supersedes(queueIt.next())) {
                    queueIt.remove();
                }
            }
            queue.add(command);
            queue.notify();
        }
    }

    private class CompletionRunnable implements Runnable {
        private final Command command;

        private CompletionRunnable(Command command) {
            this.command = command;
        }

        @Override
        public void run() {
            command.onComplete();
        }
    }
}
