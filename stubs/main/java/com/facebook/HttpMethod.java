package com.facebook;

/**
 * Stand-in for the social service's request methods.
 */
public enum HttpMethod {
	GET, POST, DELETE
}
