package com.drarelin.frf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.drarelin.frf.engine.Engine;
import com.facebook.Request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONObject;
import org.junit.Test;

public class LifecycleTest extends ShellTestBase {
	private String m_launchRequestId;

	@Override
	protected Intent launchIntent() {
		m_launchRequestId = storeRequest("launch");
		return new Intent(Intent.ACTION_VIEW, Uri.parse("frf://open?request_ids=" + m_launchRequestId));
	}

	static String storeRequest(String data) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("data", data);
		request.put("from", new JSONObject(Map.of("id", "7", "name", "Ann")));
		return Request.putGraphObject("me/apprequests", request);
	}

	@Test
	public void pauseAndResumeReachTheEngineAndTheFramesGoOn() throws Exception {
		m_controller.pause();
		assertEquals(1, Engine.calls("pauseApplication").size());
		m_controller.resume();
		int frames = waitFor("updateApplication", 1).size();
		assertEquals(2, Engine.calls("resumeApplication").size());
		waitFor("updateApplication", frames + 3);
		// The driver stand-in is loaded outside Robolectric's sandbox, so it is reached through getEGL.
		EGLContext.getEGL().getClass().getMethod("loseContext").invoke(null);
		waitFor("updateApplication", frames + 6);
	}

	@Test
	public void aLaunchLinkWaitsForLoginAndALaterLinkIsHandledAtOnce() {
		waitFor("updateApplication", 3);
		assertTrue(Engine.calls("onReceivedRequest").isEmpty());

		String laterId = storeRequest("later");
		m_controller.pause();
		m_controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("frf://open?request_ids=" + laterId)));
		m_controller.resume();
		assertEquals(laterId, last("onReceivedRequest").args[1]);
		assertEquals("later", last("onReceivedRequest").args[4]);

		Engine.proxy(FacebookProxy.class).authorize(true, new String[] { "basic_info" }, 1);
		waitFor("onReceivedRequest", 2);
		assertEquals("launch", last("onReceivedRequest").args[4]);
	}

	@Test
	public void kernelStoppedEndsTheLoopAndFinishesTheActivity() {
		m_activity.getApplicationThread().onKernelStopped();
		waitFor("deinitApplication", 1);
		assertEquals(1, last("updateApplication").args[0]);
		waitUntil("The activity did not finish", m_activity::isFinishing);
	}
}
