package com.drarelin.frf.shell.thread;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/**
 * A convenience class for running a block of code on the UI thread, waiting
 * until the block is completed, then returning the value from for use on the
 * calling thread.
 */
public class UIThreadRunnerWithResult<ReturnType> {
    private Runnable m_runnable;
    private ReturnType m_returned;
    private CountDownLatch m_completedSignal;
    private Activity m_activity;

    public UIThreadRunnerWithResult(Activity activity,
            final Operation<ReturnType> operation) {
        m_activity = activity;

        // Create a runnable to execute the provided operation.
        m_runnable = new Runnable() {
            public void run() {
                ReturnType returned = operation.perform();
                m_returned = returned;
                m_completedSignal.countDown();
            }
        };

        m_completedSignal = new CountDownLatch(1);
    }

    /**
     * Start the operation on the UI thread, and block until completed. Will
     * then return the operations return value.
     */
    public ReturnType startAndWaitUntillComplete() {
        m_activity.runOnUiThread(m_runnable);

        try {
            // Returns at once if the operation already ran once, because the latch is single-use.
            m_completedSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // countDown() happens after the assignment, so the value is visible here. After an
        // interrupt it may be null.
        return m_returned;
    }


    /**
     * Interface containing block to run on the UI thread.
     */
    public static interface Operation<ReturnType> {
        public ReturnType perform();
    }
}
