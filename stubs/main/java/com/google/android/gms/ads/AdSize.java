package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's sizes: the banner; AdManager lays it out itself.
 */
public class AdSize {
	/**
	 * Carries no size, unlike the service's 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
