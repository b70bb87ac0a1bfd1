package com.applovin.adview;

import android.app.Activity;
import android.app.AlertDialog;

import com.applovin.sdk.AppLovinAd;

/**
 * Stand-in for the AppLovin interstitial dialog: showing an ad opens a plain dialog over the
 * activity, closed by its button.
 */
public class AppLovinInterstitialAdDialog {
	private final Activity activity;

	AppLovinInterstitialAdDialog(Activity activity) {
		this.activity = activity;
	}

	public void showAndRender(AppLovinAd ad) {
		new AlertDialog.Builder(activity).setMessage("AppLovin interstitial ad").setPositiveButton("Close", null).show();
	}
}
