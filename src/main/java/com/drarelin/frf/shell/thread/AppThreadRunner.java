package com.drarelin.frf.shell.thread;

import com.drarelin.frf.shell.MainActivity;

/*
 * A convenience class for queueing a block of code to run on the App thread.
 */
public class AppThreadRunner {
    private Runnable m_runnable;
    private MainActivity m_activity;

    public AppThreadRunner(MainActivity activity, final Operation operation) {
        m_activity = activity;

        // Create a runnable to execute the provided operation.
        m_runnable = new Runnable() {
            public void run() {
                // Runs on the application thread, never on the caller's thread.
                operation.perform();
            }
        };
    }

    /**
     * Queue this operation to be run on the application thread.
     */
    public void queue() {
        // Each call queues the same runnable again, so the operation runs once per call.
        m_activity.getApplicationThread().queueEvent(m_runnable);
    }

    /**
     * Interface containing block to run on the application thread.
     */
    public static interface Operation {
        public void perform();
    }

}
