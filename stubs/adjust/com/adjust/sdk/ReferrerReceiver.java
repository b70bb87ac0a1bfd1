/*
 * Stand-in for the Adjust SDK's install-referrer receiver (com.adjust.sdk.ReferrerReceiver):
 * SNSInstallReceiver hands it the install-referrer broadcast by reflection; it keeps the referrer
 * it was given. Nothing is sent.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
	static String referrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}
}
