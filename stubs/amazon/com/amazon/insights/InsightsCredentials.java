/*
 * Stand-in for Amazon Insights credentials: the app key and private key the app read from its
 * system config.
 */
package com.amazon.insights;

public class InsightsCredentials {
	final String appKey;
	final String privateKey;

	InsightsCredentials(String appKey, String privateKey) {
		this.appKey = appKey;
		this.privateKey = privateKey;
	}
}
