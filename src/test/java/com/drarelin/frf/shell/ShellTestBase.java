package com.drarelin.frf.shell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;

import com.drarelin.frf.engine.Engine;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches MainActivity as the host does, gives its GL surface a size, and ends the app thread
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
	protected ActivityController<MainActivity> m_controller;
	protected MainActivity m_activity;

	protected Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN);
	}

	@Before
	public void launch() {
		// The engine's call record is static, so it is reset before launch; otherwise waitFor
		// counts would include calls from earlier tests.
		Engine.reset();
		m_controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
		m_activity = m_controller.get();
		GLSurfaceView view = m_activity.getGLView();
		// No window ever calls these under Robolectric, so they are made by hand to give an 800 by
		// 480 surface before waiting for the first updateApplication.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		waitFor("updateApplication", 1);
	}

	@After
	public void destroy() {
		// Some tests destroy the activity themselves, and destroying it twice would fail.
		if (!m_activity.isDestroyed()) {
			m_controller.pause().stop().destroy();
		}
	}

	/** Idles the main looper until the engine has received the call count times. */
	protected static List<Engine.Call> waitFor(String name, int count) {
		waitUntil("The engine did not receive " + name + " " + count + " times", () -> Engine.calls(name).size() >= count);
		return Engine.calls(name);
	}

	/** Idles the main looper until done, or fails with the message after ten seconds. */
	protected static void waitUntil(String failure, BooleanSupplier done) {
		// The deadline is checked only between polls, so done is always tried at least once. fail
		// throws and so ends the loop.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail(failure);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets other threads reach the engine between idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static Engine.Call last(String name) {
		// Waits for at least one call and gives the newest.
		List<Engine.Call> calls = waitFor(name, 1);
		return calls.get(calls.size() - 1);
	}
}
