/*
 * Stand-in for Google Analytics CampaignTrackingReceiver: SNSInstallReceiver hands it the
 * install-referrer broadcast by reflection; it keeps the referrer it was given.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	static String referrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}
}
