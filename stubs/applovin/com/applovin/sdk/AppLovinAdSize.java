package com.applovin.sdk;

/** Stand-in for the AppLovin ad sizes: only the interstitial one is asked for. */
public enum AppLovinAdSize {
	INTERSTITIAL
}
