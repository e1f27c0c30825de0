package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for the ad service's request: it keeps its location and test device.
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	final Location m_location;
	final String m_testDevice;

	AdRequest(Location location, String testDevice) {
		m_location = location;
		m_testDevice = testDevice;
	}

	public static class Builder {
		private Location m_location;
		private String m_testDevice;

		public Builder setLocation(Location location) {
			m_location = location;
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			m_testDevice = deviceId;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(m_location, m_testDevice);
		}
	}
}
