package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the social service's session, in process: opening with login UI allowed opens it
 * with the asked permissions (OPENED to the callback); without it and no open session there is
 * none. Closing gives CLOSED; new publish permissions are added at once.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> m_permissions;
		StatusCallback m_callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			m_permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}

		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			m_callback = callback;
			return this;
		}
	}

	private static Session s_activeSession;

	private final List<String> m_permissions;
	private final StatusCallback m_callback;
	private SessionState m_state = SessionState.CREATED;
	private String m_accessToken = UUID.randomUUID().toString();

	private Session(List<String> permissions, StatusCallback callback) {
		m_permissions = new ArrayList<String>(permissions);
		m_callback = callback;
	}

	public static Session getActiveSession() {
		return s_activeSession;
	}

	/**
	 * Without the login UI this gives null unless a session is already open, whereas the SDK can
	 * still open one from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		if (s_activeSession != null && s_activeSession.isOpened()) {
			return s_activeSession;
		}
		if (!allowLoginUI) {
			return null;
		}
		s_activeSession = new Session(permissions, callback);
		s_activeSession.setState(SessionState.OPENED);
		return s_activeSession;
	}

	private void setState(SessionState state) {
		m_state = state;
		m_callback.call(this, state, null);
	}

	public boolean isOpened() {
		return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public List<String> getPermissions() {
		return m_permissions;
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	public void closeAndClearTokenInformation() {
		m_accessToken = null;
		close();
	}

	/**
	 * Grants the permissions at once with no login UI, unlike the SDK, which asks the user and
	 * reports later.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		m_permissions.addAll(request.m_permissions);
		m_state = SessionState.OPENED_TOKEN_UPDATED;
		request.m_callback.call(this, m_state, null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i("FRF", "Session:: onActivityResult " + requestCode + " " + resultCode);
		return true;
	}
}
