package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin ad service: every request is filled with a new ad, delivered to the
 * load listener on the main looper.
 */
public class AppLovinAdService {
	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.adReceived(new AppLovinAd());
			}
		});
	}
}
