package com.appflood;

/**
 * Stand-in for the AppFlood ad service: nothing to release.
 */
public class AppFlood {
	public static void destroy() {
	}
}
