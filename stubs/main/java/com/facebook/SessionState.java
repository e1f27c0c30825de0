package com.facebook;

/**
 * Stand-in for the social service's session states.
 */
public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
