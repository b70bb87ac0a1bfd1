/*
 * Singleton that reads the AdMob publisher id from the config manager when it is constructed and
 * prints it in debug mode; initialize only sets a flag and never uses its activity.
 */
package com.evsara.snsutils;

import android.app.Activity;

public class AdHelperAdMob {
	
	private static AdHelperAdMob helper = null;
	private static String admobPublisherID = null;
	
	public static AdHelperAdMob getHelper() {
		if(helper == null) {
			helper = new AdHelperAdMob();
		}
		return helper;
	}
	
	private Boolean m_bInitialized = false;

	public AdHelperAdMob() {
		admobPublisherID = SNSConfigManager.getConfigManager().getConfigValue("kAdMobPublisherID");
		if(SNSConfigManager.DEBUG_MODE) {
			System.out.println("admob Publisher ID:"+admobPublisherID);
		}
	}
	
	public void initialize(Activity mainView) {

		if (!m_bInitialized) {
			m_bInitialized = true;
		}
	}
}
