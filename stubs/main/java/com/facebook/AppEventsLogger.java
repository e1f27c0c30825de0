package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the social service's app events: activation is only logged.
 */
public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("FRF", "AppEventsLogger:: activateApp " + context.getPackageName());
	}
}
