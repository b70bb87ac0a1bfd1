package com.applovin.sdk;

import java.util.Map;

/**
 * Stand-in for the AppLovin rewarded-video listener. The reward map holds "currency" and "amount"
 * (both as text).
 */
public interface AppLovinAdRewardListener {
	void userOverQuota(AppLovinAd ad, Map<String, String> response);

	void userRewardRejected(AppLovinAd ad, Map<String, String> response);

	void userRewardVerified(AppLovinAd ad, Map<String, String> response);

	void validationRequestFailed(AppLovinAd ad, int errorCode);

	void userDeclinedToViewAd(AppLovinAd ad);
}
