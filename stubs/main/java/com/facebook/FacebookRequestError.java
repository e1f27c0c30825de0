package com.facebook;

/**
 * Stand-in for the social service's request error.
 */
public class FacebookRequestError {
	private final String m_errorMessage;

	public FacebookRequestError(String errorMessage) {
		m_errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}
}
