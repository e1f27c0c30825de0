package com.drarelin.frf.shell.thread;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/*
 * A convenience class for running a block of code on the UI thread. Includes
 * an option to block calling thread until the block is completed.
 */
public class UIThreadRunner {
    private Runnable m_runnable;
    private CountDownLatch m_completedSignal;
    private Activity m_activity;

    public UIThreadRunner(Activity activity, final Operation operation) {
        m_activity = activity;

        // Create a runnable to execute the provided operation.
        m_runnable = new Runnable() {
            public void run() {
                operation.perform();
                m_completedSignal.countDown();
            }
        };

        // Created before any runnable can run, because the runnable is only posted by queue() or
        // startAndWaitUntillComplete().
        m_completedSignal = new CountDownLatch(1);
    }

    /**
     * Start the operation on the UI thread, and block until completed.
     */
    public void startAndWaitUntillComplete() {
        // When called from the UI thread this runs the operation immediately, so the wait below
        // finds the latch already open.
        m_activity.runOnUiThread(m_runnable);

        try {
            // The latch is never reset, so any earlier run, including one from queue(), lets this
            // return without waiting.
            m_completedSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queue this operation to be run on the UI thread.
     */
    public void queue() {
        // Does not wait. The latch is still counted down when the operation finishes.
        m_activity.runOnUiThread(m_runnable);
    }

    /**
     * Interface containing block to run on the UI thread.
     */
    public static interface Operation {
        public void perform();
    }

}
