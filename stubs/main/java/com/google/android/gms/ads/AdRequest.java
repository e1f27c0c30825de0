package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for the ad service's request: the placeholder ads need nothing from it.
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		/**
		 * Location and test devices are dropped; the ad service sends them.
		 */
		public Builder setLocation(Location location) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
