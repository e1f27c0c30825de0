package com.drarelin.frf.shell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity in its host for a few seconds (-Dstart.seconds), printing what the
 * engine stand-in receives. Run with: mvn test -Dtest=StartGame
 */
public class StartGame extends ShellTestBase {
	static {
		// Sends log lines to the console so the run shows what the engine receives.
		ShadowLog.stream = System.out;
	}

	@Test
	public void run() throws InterruptedException {
		// The run lasts start.seconds seconds, 3 by default.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 3);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
