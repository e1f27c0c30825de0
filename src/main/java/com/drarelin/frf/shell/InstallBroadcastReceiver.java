/*
 * Fans one received broadcast out to two library receivers, the analytics campaign tracker first
 * and then the AppFlood referral receiver, giving each a fresh instance with the same context and
 * intent.
 */
package com.drarelin.frf.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appflood.AFReferralReceiver;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class InstallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		//call the main receivers, such as analytics and appflood.
		CampaignTrackingReceiver analyticsReceiver = new CampaignTrackingReceiver();
		analyticsReceiver.onReceive(context, intent);
		AFReferralReceiver appFloodReceiver = new AFReferralReceiver();
		appFloodReceiver.onReceive(context, intent);
		
		
	}

}
