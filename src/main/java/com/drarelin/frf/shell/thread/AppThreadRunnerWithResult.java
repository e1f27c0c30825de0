package com.drarelin.frf.shell.thread;

import com.drarelin.frf.shell.MainActivity;

import java.util.concurrent.CountDownLatch;

/**
 * A convenience class for running a block of code on the application thread, 
 * waiting until the block is completed, then returning the value from for 
 * use on the calling thread.
 */
public class AppThreadRunnerWithResult<ReturnType> {
    private Runnable m_runnable;
    private CountDownLatch m_completedSignal;
    private MainActivity m_activity;
    private ReturnType m_returned;

    public AppThreadRunnerWithResult(MainActivity activity, 
            final Operation<ReturnType> operation) {
        m_activity = activity;

        // Create a runnable to execute the provided operation.
        m_runnable = new Runnable() {
            public void run() {
                // Runs on the application thread. m_returned is only read after the latch opens.
                ReturnType returned = operation.perform();
                m_returned = returned;
                m_completedSignal.countDown();
            }
        };

        m_completedSignal = new CountDownLatch(1);
    }

    /**
     * Start the operation on the application thread, and block until
     * completed. Will then return the operations return value.
     */
    public ReturnType startAndWaitUntillComplete() {
        // Must not be called from the application thread itself, since the queued event could not
        // run while this call waits on the latch.
        m_activity.getApplicationThread().queueEvent(m_runnable);

        try {
            // The latch counts from one and is never reset, so a second call returns at once with
            // the first result.
            m_completedSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Written before countDown(), so await() returning makes the value visible here. After an
        // interrupt it may still be null.
        return m_returned;
    }


    /**
     * Interface containing block to run on the application thread.
     */
    public static interface Operation<ReturnType> {
        public ReturnType perform();
    }
}
