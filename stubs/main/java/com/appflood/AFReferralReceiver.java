package com.appflood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the AppFlood referral receiver: logs the referrer it got.
 */
public class AFReferralReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("FRF", "AFReferralReceiver:: referrer " + intent.getStringExtra("referrer"));
	}
}
