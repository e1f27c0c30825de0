package com.drarelin.frf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarelin.frf.engine.Engine;

import org.junit.Test;

public class LaunchTest extends ShellTestBase {
	@Test
	public void launchRunsTheFrameLoopUntilTheActivityIsDestroyed() {
		Object[] init = last("initApplication").args;
		assertSame(m_activity.getContentView(), ((AdManager) init[1]).m_parentView);
		assertTrue(init[2] instanceof FacebookProxy && init[3] instanceof QCARHelper && init[4] instanceof URLRequestProxy
				&& init[5] instanceof LocationProxy && init[6] instanceof VideoPlayerProxy && init[7] instanceof AccelerometerProxy
				&& init[8] instanceof MediaManagerProxy && init[9] instanceof AnalyticsManagerProxy);
		assertEquals(m_activity.getApplicationInfo().dataDir, init[11]);
		assertEquals("", init[12]);
		waitFor("updateApplication", 5);

		m_controller.pause().stop().destroy();

		assertEquals(1, last("updateApplication").args[0]);
		assertEquals(1, Engine.calls("deinitApplication").size());
	}
}
