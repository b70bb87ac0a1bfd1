package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin rewarded video: preload fetches one ad (on the main looper); showing it
 * uses the ad up and grants the reward through the listener, "amount" taken from rewardAmount.
 */
public class AppLovinIncentivizedInterstitial {
	// Coins granted per watched video by the stand-in's ad server.
	public static int rewardAmount = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppLovinAd ad = null;

	public static AppLovinIncentivizedInterstitial create(Activity activity) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(final AppLovinAdLoadListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ad = new AppLovinAd();
				listener.adReceived(ad);
			}
		});
	}

	public boolean isAdReadyToDisplay() {
		return ad != null;
	}

	public void show(Activity activity, final AppLovinAdRewardListener listener) {
		if(ad == null) {
			return;
		}
		final AppLovinAd shown = ad;
		ad = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Map<String, String> reward = new HashMap<String, String>();
				reward.put("currency", "coins");
				reward.put("amount", String.valueOf(rewardAmount));
				listener.userRewardVerified(shown, reward);
			}
		});
	}
}
