/*
 * Each native callback only logs and records its arguments and answers 1, so no engine reacts to
 * logins, requests, user data or posts.
 */
package com.drarelin.frf.engine;

import com.drarelin.frf.shell.FacebookProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of FacebookProxy's native methods.
 */
@Implements(FacebookProxy.class)
public class ShadowFacebookProxy {
	@Implementation
	protected int onLogout() {
		return Engine.record("onLogout");
	}

	@Implementation
	protected int onLoginActivity(int response, String description) {
		return Engine.record("onLoginActivity", response, description);
	}

	@Implementation
	protected int onSendRequestResult(int response, String description, Object[] recipients) {
		return Engine.record("onSendRequestResult", response, description, recipients);
	}

	@Implementation
	protected int onReceivedRequest(int response, String requestId, String senderId, String senderName, String data, String description) {
		return Engine.record("onReceivedRequest", response, requestId, senderId, senderName, data, description);
	}

	@Implementation
	protected int onUserDataReceived(int response, String userId, Object[] keys, Object[] values, String description) {
		return Engine.record("onUserDataReceived", response, userId, keys, values, description);
	}

	@Implementation
	protected int onUserFriendsListReceived(int response, Object[] friendsIds, Object[] friendsNames, String description) {
		return Engine.record("onUserFriendsListReceived", response, friendsIds, friendsNames, description);
	}

	@Implementation
	protected int onGraphActionResult(int response, String postId, String description) {
		return Engine.record("onGraphActionResult", response, postId, description);
	}

	@Implementation
	protected int onPostScoreResult(int response, String description) {
		return Engine.record("onPostScoreResult", response, description);
	}
}
