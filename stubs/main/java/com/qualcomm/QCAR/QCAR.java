package com.qualcomm.QCAR;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the AR tracking SDK (a device-bound library): init walks its progress up to 100,
 * the other calls only log.
 */
public class QCAR {
	private static int s_progress = 0;

	public static void setInitParameters(Activity activity, int flags) {
		s_progress = 0;
	}

	/**
	 * Never returns a negative error code, unlike the SDK.
	 */
	public static int init() {
		s_progress = Math.min(s_progress + 25, 100);
		return s_progress;
	}

	public static void deinit() {
		s_progress = 0;
		Log.i("FRF", "QCAR:: deinit");
	}

	public static void onPause() {
		Log.i("FRF", "QCAR:: onPause");
	}

	public static void onResume() {
		Log.i("FRF", "QCAR:: onResume");
	}

	public static void onSurfaceCreated() {
		Log.i("FRF", "QCAR:: onSurfaceCreated");
	}

	public static void onSurfaceChanged(int width, int height) {
		Log.i("FRF", "QCAR:: onSurfaceChanged " + width + "x" + height);
	}
}
