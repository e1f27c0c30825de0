package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's sizes: the 320x50 dp banner.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int m_width;
	final int m_height;

	AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}
}
