/*
 * Starts one tracker from the configured app key and ties its session to activity resume and
 * pause.
 */
package com.evsara.snsutils;

import android.app.Activity;

import com.kochava.android.tracker.Feature;

public class SNSKochavaHelper extends SNSPluginBase {

	private static boolean isInitialized = false;
	
	static Activity context = null;
	static Feature kTracker = null;
	
	private static SNSKochavaHelper kochavaHelper = null;
	public static SNSKochavaHelper getHelper()
	{		
		if(kochavaHelper == null)
		{			
			kochavaHelper = new SNSKochavaHelper();
		}
		return kochavaHelper;
	}

	public void init(Activity act)
	{
		// The flag is static, so a later call with another activity keeps the first activity and
		// tracker.
		if(!isInitialized )
		{
			context = act;
			String appid = SNSConfigManager.getConfigManager().getSystemInfoValue("kKochavaAppKey");
			kTracker = new Feature(act, appid);
			Feature.enableDebug(true);
			
			isInitialized = true;
		}
	}
	
	
	public void onResume()
	{
		// Before init these lifecycle calls do nothing.
		if(isInitialized && kTracker != null)
		{		
			kTracker.startSession();
		}
	}
	public void onPause()
	{
		if(isInitialized && kTracker != null)
		{
			kTracker.endSession();
		}		
	}

}
