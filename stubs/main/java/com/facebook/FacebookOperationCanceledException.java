package com.facebook;

/**
 * Stand-in for the social service's error for an operation the user canceled.
 */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
