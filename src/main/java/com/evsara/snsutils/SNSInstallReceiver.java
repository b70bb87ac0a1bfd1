/*
 * Fans the install broadcast out to several attribution receivers, each loaded by class name and
 * handed the same context and intent. The calls run in a fixed order inside one try, so if one
 * class is missing or throws, the remaining ones are skipped. The error is only logged.
 */
package com.evsara.snsutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SNSInstallReceiver extends BroadcastReceiver {
	@Override 
	public void onReceive(Context context, Intent intent) {
		try {	
			Log.i("SNSInstallReceiver", "onReceive");
			SNSClassCaller.callObjectMethod(
					Class.forName("com.adjust.sdk.ReferrerReceiver").newInstance(),
					"onReceive",
					context, intent);
			
			SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "product",
					context, "install");
			
			SNSClassCaller.callObjectMethod(
					Class.forName("com.kochava.android.tracker.ReferralCapture").newInstance(),
					"onReceive",
					context, intent);
			SNSClassCaller.callObjectMethod(
					Class.forName("com.google.analytics.tracking.android.CampaignTrackingReceiver").newInstance(),
					"onReceive", context, intent);

			
		} catch (Exception ex) {
			// Exceptions are swallowed here so the broadcast itself never fails.
			ex.printStackTrace();
			Log.i("SNSInstallReceiver", "onReceiver error.");
		}
	}

}
