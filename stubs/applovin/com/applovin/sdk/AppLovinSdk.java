package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin Android SDK entry point: one SDK object for the app, whose ad service
 * hands out interstitial ads.
 */
public class AppLovinSdk {
	private static AppLovinSdk instance = null;
	private final AppLovinAdService adService = new AppLovinAdService();

	public static AppLovinSdk getInstance(Context context) {
		if(instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	// Nothing to set up: the stand-in's ad service lives in-process.
	public void initializeSdk() {
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
