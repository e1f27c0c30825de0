package com.facebook;

/**
 * Stand-in for the social service's audiences.
 */
public enum SessionDefaultAudience {
	NONE, ONLY_ME, FRIENDS, EVERYONE
}
