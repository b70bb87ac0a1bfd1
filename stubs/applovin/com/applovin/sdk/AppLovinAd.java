package com.applovin.sdk;

/** Stand-in for an AppLovin ad: a loaded ad, passed from the load listener to the display call. */
public class AppLovinAd {
}
