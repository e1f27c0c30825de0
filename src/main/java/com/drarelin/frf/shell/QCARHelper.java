package com.drarelin.frf.shell;

import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;
import com.qualcomm.QCAR.QCAR;

public class QCARHelper {
	public QCARHelper(MainActivity main) {
		m_mainActivity = main;
	}

	public boolean initialize() {
		Boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
			
			@Override
			public Boolean perform() {
				// Blocks the caller while initialization runs on the UI thread, which is stalled
				// until it ends.
				QCAR.setInitParameters(m_mainActivity, 2);
		        int progress = 0;
			       
		        do
		        {
		            // QCAR.init() blocks until an initialization step is
		            // complete, then it proceeds to the next step and reports
		            // progress in percents (0 ... 100%)
		            // If QCAR.init() returns -1, it indicates an error.
		            // Initialization is done when progress has reached 100%.
		            progress = QCAR.init();
		        } while (progress >= 0 && progress < 100);
		        
		        // Returns true once progress reaches 100; -1 or 0 counts as failure.
		        return progress > 0;
			}
		}).startAndWaitUntillComplete();
		
		return result;
	}
	
	public void onPause(){
		QCAR.onPause();
	}
	
	public void onResume(){
		QCAR.onResume();
	}
	
	/**
	 * Must be called after initialize() succeeds and before the activity is destroyed.
	 */
	public void deinitialize(){
        QCAR.deinit();
	}
		

	MainActivity m_mainActivity;
}
