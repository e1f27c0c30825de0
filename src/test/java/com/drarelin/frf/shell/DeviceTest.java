package com.drarelin.frf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class DeviceTest extends ShellTestBase {
	@Test
	public void deviceFactsForTheEngine() {
		ApplicationThread thread = m_activity.getApplicationThread();
		assertEquals(800, thread.getWidth());
		assertEquals(480, thread.getHeight());
		assertEquals(m_activity.getResources().getDisplayMetrics().densityDpi, thread.getScreenDPI());
		assertNotNull(thread.getUniqueDeviceID());
		assertEquals("1.0", thread.getApplicationVersion());
		assertEquals("FRF Game", thread.getApplicationName());
		assertEquals("en-US", thread.getApplicationLocale());
	}

	@Test
	public void settingsAreStoredEncryptedAndReadBack() throws InterruptedException {
		ApplicationThread thread = m_activity.getApplicationThread();
		assertTrue(thread.putDataString("settings.v2.dat", "level=3"));
		assertEquals("level=3", thread.getDataString("settings.v2.dat"));
		assertNull(thread.getDataString("missing"));
		String stored = m_activity.getSharedPreferences(m_activity.getPackageName() + ".secure", Context.MODE_PRIVATE).getString("settings.v2.dat", null);
		assertNotNull(stored);
		assertNotEquals("level=3", stored);
	}

	@Test
	public void oldSettingsMoveOnceAndAreCleared() throws InterruptedException {
		SharedPreferences old = m_activity.getPreferences(Context.MODE_PRIVATE);
		old.edit().putString("settings.dat", "coins=9").commit();
		new ApplicationThread(m_activity, "FRF Game", "", "", "");
		assertEquals("coins=9", m_activity.getApplicationThread().getDataString("settings.v2.dat"));
		assertFalse(old.contains("settings.dat"));
	}

	@Test
	public void aNativeCrashLogReachesTheNextStartOnce() throws IOException {
		FileWriter log = new FileWriter(new File(m_activity.getApplicationInfo().dataDir, "frf.log"));
		log.write("signal 11\nat frame 42\n");
		log.close();
		m_activity.getApplicationThread().onNativeCrashed();
		assertTrue(m_activity.getFileStreamPath("frf_crash.log").exists());

		destroy();
		launch();
		assertEquals("signal 11at frame 42", last("initApplication").args[12]);
		assertFalse(m_activity.getFileStreamPath("frf_crash.log").exists());
	}
}
