/*
 * Drives FacebookProxy inside the running shell and checks what reaches the engine. Each test
 * starts logged in with a "me" user stored in the in-memory Request graph, calls one proxy method,
 * then waits on the Engine call records for the callback and checks its arguments. The graph is
 * static, so tests delete or overwrite the paths they depend on before relying on them. Dialog and
 * fragment checks read Robolectric's view of the latest dialog and the support fragment manager.
 */
package com.drarelin.frf.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarelin.frf.engine.Engine;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.FriendPickerFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends ShellTestBase {
	private FacebookProxy m_social;

	/**
	 * Stores "me" before logging in so that login and the later user-info calls find it;
	 * authorizing with true allows the login UI, so the session opens and onLoginActivity's first
	 * argument is expected to be 0.
	 */
	@Before
	public void logIn() {
		m_social = Engine.proxy(FacebookProxy.class);
		Request.putGraphObject("me", Map.of("id", "100", "name", "Ann"));
		assertTrue(m_social.initialize());
		assertTrue(m_social.authorize(true, new String[] { "basic_info" }, 1));
		assertEquals(0, last("onLoginActivity").args[0]);
	}

	/**
	 * A GET after this sees the path as missing, or as an empty "data" list if the part before the
	 * first slash is still stored.
	 */
	private static void delete(String path) {
		new Request(null, path, null, HttpMethod.DELETE).executeAndWait();
	}

	/**
	 * Takes the text of the first child in the layout that holds the latest dialog's positive
	 * button, then asserts that it contains every expected part, so these checks depend on that
	 * layout shape.
	 */
	private static Dialog dialogShowing(String... texts) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String text = ((TextView) ((LinearLayout) dialog.findViewById(android.R.id.button1).getParent()).getChildAt(0)).getText().toString();
		for (String expected : texts) {
			assertTrue(text, text.contains(expected));
		}
		return dialog;
	}

	/**
	 * Logout is expected to empty the key. Re-authorizing with the login UI disallowed finds no
	 * open session, so the second onLoginActivity carries the error text.
	 */
	@Test
	public void theSessionOpensGivesItsKeyAndLogsOut() throws Exception {
		assertTrue(m_social.isSessionValid());
		assertNotEquals("", m_social.getSessionKey());
		m_social.logout();
		waitFor("onLogout", 1);
		assertFalse(m_social.isSessionValid());
		assertEquals("", m_social.getSessionKey());

		assertTrue(m_social.authorize(false, new String[] { "basic_info" }, 1));
		assertEquals("Unable to open active session!", waitFor("onLoginActivity", 2).get(1).args[1]);

		// Clears Session's static active session by reflection so that logout runs with no session
		// at all; the key must still come back empty.
		Field active = Session.class.getDeclaredField("s_activeSession");
		active.setAccessible(true);
		active.set(null, null);
		m_social.logout();
		assertEquals("", m_social.getSessionKey());
	}

	@Test
	public void requestsAreSentOrCanceled() {
		// The blank suggestion " " is expected to be dropped, giving suggestions=1,3; the positive
		// button then reports 0 with recipients 5 and 6.
		m_social.sendRequest("Help", "Send lives", new String[] { "1", " ", "3" }, new String[] { "5", "6" }, "lives=1");
		dialogShowing("suggestions=1,3", "to=5,6", "Help", "Send lives", "lives=1").findViewById(android.R.id.button1).performClick();
		Object[] sent = last("onSendRequestResult").args;
		assertEquals(0, sent[0]);
		assertArrayEquals(new Object[] { "5", "6" }, (Object[]) sent[2]);

		m_social.sendRequest("Help", "Send lives", new String[0], new String[0], "lives=1");
		// The negative button is expected to report 2.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		assertEquals(2, waitFor("onSendRequestResult", 2).get(1).args[0]);
	}

	@Test
	public void publishFeedFallsBackToTheFeedDialog() {
		// FacebookDialog's builder always throws, so publishing falls back to a dialog that shows
		// each field as name=value.
		m_social.publishFeed("Smash", "Caption", "About", "http://game.test", "http://game.test/p.png");
		dialogShowing("name=Smash", "caption=Caption", "description=About", "link=http://game.test", "picture=http://game.test/p.png");
	}

	@Test
	public void userInfoAndFriendsReachTheEngineOrTheirError() {
		assertTrue(m_social.getCurrentUserInfo());
		Object[] info = last("onUserDataReceived").args;
		assertEquals("100", info[1]);
		// The user's fields arrive as parallel key and value arrays, so the name is found at the
		// index of "name" among the keys.
		List<Object> keys = Arrays.asList((Object[]) info[2]);
		assertEquals("Ann", ((Object[]) info[3])[keys.indexOf("name")]);

		// With me/friends deleted but "me" still stored, a GET answers an empty list, which is
		// expected to report 0 with two empty arrays.
		delete("me/friends");
		assertTrue(m_social.getCurrentUserFriendsList());
		Object[] none = last("onUserFriendsListReceived").args;
		assertEquals(0, none[0]);
		assertArrayEquals(new Object[0], (Object[]) none[1]);
		assertArrayEquals(new Object[0], (Object[]) none[2]);

		Map<String, Object> friend = new HashMap<String, Object>(Map.of("id", "7", "name", "Bo"));
		// Replaces the edge with one friend; the id and name arrive in separate arrays in the same
		// order.
		Request.putGraphObject("me/friends", Map.of("data", new JSONArray(List.of(friend))));
		m_social.getCurrentUserFriendsList();
		Object[] friends = waitFor("onUserFriendsListReceived", 2).get(1).args;
		assertArrayEquals(new Object[] { "7" }, (Object[]) friends[1]);
		assertArrayEquals(new Object[] { "Bo" }, (Object[]) friends[2]);

		// With both paths gone every GET fails: user info reports 1, and the friends callback
		// carries the "Unknown path" message as its fourth argument.
		delete("me");
		delete("me/friends");
		m_social.getCurrentUserInfo();
		assertEquals(1, waitFor("onUserDataReceived", 2).get(1).args[0]);
		m_social.getCurrentUserFriendsList();
		assertEquals("Unknown path: me/friends", waitFor("onUserFriendsListReceived", 3).get(2).args[3]);
	}

	@Test
	public void graphActionsAskForPublishingFirst() {
		// publish_actions is asked for and granted before the POST; the result's second argument
		// is the new id, and a GET on that id returns the posted "object" parameter.
		assertTrue(m_social.postGraphAction("me/og.likes?object=level1&count=2"));
		Object[] result = last("onGraphActionResult").args;
		assertEquals(0, result[0]);
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals("level1", new Request(null, (String) result[1], null, HttpMethod.GET).executeAndWait().getGraphObject().getProperty("object"));

		// A second action, with the permission already held, still succeeds.
		m_social.postGraphAction("me/og.likes?object=level2");
		assertEquals(0, waitFor("onGraphActionResult", 2).get(1).args[0]);
	}

	private static Object storedScore() {
		// A POST replaces the edge with one entry holding just the posted parameters, so this
		// reads the latest posted score.
		return ((JSONArray) new Request(null, "me/scores", null, HttpMethod.GET).executeAndWait().getGraphObject().getProperty("data")).optJSONObject(0).opt("score");
	}

	@Test
	public void theFirstScoreIsPostedAndLaterOnesOnlyWhenNotLower() {
		// Traced: 120 is posted to an empty edge; 100 is lower, so it is refused with 1 and "No
		// Error"; 150 is posted and replaces 120.
		delete("me/scores");
		m_social.postScore(120);
		assertEquals(0, last("onPostScoreResult").args[0]);
		assertEquals(120, storedScore());
		m_social.postScore(100);
		Object[] refused = waitFor("onPostScoreResult", 2).get(1).args;
		assertEquals(1, refused[0]);
		assertEquals("No Error", refused[1]);
		m_social.postScore(150);
		assertEquals(0, waitFor("onPostScoreResult", 3).get(2).args[0]);
		assertEquals(150, storedScore());
	}

	@Test
	public void receivedRequestsAreHandedOnAndCleared() {
		String id = LifecycleTest.storeRequest("gift");
		String noData = Request.putGraphObject("me/apprequests", Map.of("message", "hi"));
		String noSender = Request.putGraphObject("me/apprequests", Map.of("data", "gift"));
		// Three ids go in one URL: one without "data", one with data but no sender, and the stored
		// gift. Only two onReceivedRequest calls are expected: one reporting 1, then the gift with
		// sender 7, Ann and its data.
		m_social.handleUrl(Uri.parse("frf://open?request_ids=" + noData + "," + noSender + "," + id), false);
		List<Engine.Call> calls = waitFor("onReceivedRequest", 2);
		assertEquals(1, calls.get(0).args[0]);
		Object[] received = calls.get(1).args;
		assertEquals("7", received[2]);
		assertEquals("Ann", received[3]);
		assertEquals("gift", received[4]);

		m_social.clearRequest(id);
		// Waiting for two more updateApplication calls lets the queued clearing run before the
		// checks that the id is gone and that no further request was reported.
		waitFor("updateApplication", Engine.calls("updateApplication").size() + 2);
		assertNull(new Request(null, id, null, HttpMethod.GET).executeAndWait().getGraphObject());
		assertEquals(2, Engine.calls("onReceivedRequest").size());
	}

	@Test
	public void theFriendPickerIsAddedWithItsSettings() {
		m_social.selectFriends("Pick friends", true);
		FragmentManager fragments = m_activity.getSupportFragmentManager();
		// The picker is added by a fragment transaction; running pending transactions makes it
		// findable by its tag.
		fragments.executePendingTransactions();
		FriendPickerFragment picker = (FriendPickerFragment) fragments.findFragmentByTag("FACEBOOK_FRIEND_PICKER");
		assertEquals("Pick friends", picker.getTitleText());
		assertTrue(picker.getMultiSelect());
	}

	@Test
	public void activityResultsReachTheSessionAndDestroyClosesIt() {
		// The result is expected to reach the session, which logs the request code and result code
		// (-1 is RESULT_OK); destroying the activity is expected to close the active session.
		m_activity.onActivityResult(100, Activity.RESULT_OK, null);
		assertTrue(ShadowLog.getLogsForTag("FRF").stream().anyMatch(log -> log.msg.equals("Session:: onActivityResult 100 -1")));
		m_controller.pause().stop().destroy();
		assertFalse(Session.getActiveSession().isOpened());
	}
}
