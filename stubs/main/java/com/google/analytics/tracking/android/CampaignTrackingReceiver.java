package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the analytics campaign receiver: logs the referrer it got.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only logs; the analytics receiver stores the campaign data.
		Log.i("FRF", "CampaignTrackingReceiver:: referrer " + intent.getStringExtra("referrer"));
	}
}
