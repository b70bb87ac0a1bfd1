/*
 * Stand-in for the Kochava ReferralCapture receiver: SNSInstallReceiver hands it the
 * install-referrer broadcast by reflection; it keeps the referrer it was given.
 */
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralCapture extends BroadcastReceiver {
	static String referrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}
}
