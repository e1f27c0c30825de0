/*
 * No engine runs: each native method logs and records its call and answers 1, so the shell sees
 * success whatever it passes.
 */
package com.drarelin.frf.engine;

import com.drarelin.frf.shell.ApplicationThread;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the engine's side of ApplicationThread's native methods: initApplication keeps
 * the proxies, creates the GL context and surface with the first listed configuration, as the
 * engine does, and answers 1; updateApplication takes one frame (about 16 ms) and swaps.
 */
@Implements(ApplicationThread.class)
public class ShadowApplicationThread {
	@RealObject
	private ApplicationThread m_thread;

	@Implementation
	protected int initApplication(Object assetManager, Object adManager, Object facebookProxy, Object qcarHelper, Object urlRequestProxy, Object locationProxy, Object videoPlayerProxy, Object accelerometerProxy,
			Object mediaManagerProxy, Object analyticsManagerProxy, String packagePath, String downloadedPath, String crashLog) {
		Engine.keepProxies(adManager, facebookProxy, qcarHelper, urlRequestProxy, locationProxy, videoPlayerProxy, accelerometerProxy, mediaManagerProxy, analyticsManagerProxy);
		m_thread.create(m_thread.getConfigBitsPerPelAt(0));
		return Engine.record("initApplication", assetManager, adManager, facebookProxy, qcarHelper, urlRequestProxy, locationProxy, videoPlayerProxy, accelerometerProxy,
				mediaManagerProxy, analyticsManagerProxy, packagePath, downloadedPath, crashLog);
	}

	@Implementation
	protected int deinitApplication() {
		return Engine.record("deinitApplication");
	}

	@Implementation
	protected int updateApplication(int updateType) throws InterruptedException {
		Thread.sleep(16);
		// Only update type 0 swaps buffers; other types only wait and record.
		if (updateType == 0) {
			m_thread.swapBuffers();
		}
		return Engine.record("updateApplication", updateType);
	}

	@Implementation
	protected int resumeApplication() {
		return Engine.record("resumeApplication");
	}

	@Implementation
	protected int pauseApplication() {
		return Engine.record("pauseApplication");
	}

	@Implementation
	protected int touchCallback(float[] touchData, int touchDataSize) {
		return Engine.record("touchCallback", Arrays.copyOf(touchData, touchDataSize), touchDataSize);
	}

	@Implementation
	protected int keyCallback(int code, int key) {
		return Engine.record("keyCallback", code, key);
	}

	@Implementation
	protected int textEnteredCallback(String text) {
		return Engine.record("textEnteredCallback", text);
	}
}
