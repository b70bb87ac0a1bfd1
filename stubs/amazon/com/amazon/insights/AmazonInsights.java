/*
 * Stand-in for the Amazon Insights analytics SDK (AmazonInsights): an instance with one session
 * client and one event client, all kept in memory. Nothing is sent.
 */
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
	final InsightsCredentials credentials;
	private final SessionClient sessionClient = new SessionClient();
	private final EventClient eventClient = new EventClient();

	private AmazonInsights(InsightsCredentials credentials) {
		this.credentials = credentials;
	}

	public static InsightsCredentials newCredentials(String appKey, String privateKey) {
		return new InsightsCredentials(appKey, privateKey);
	}

	public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
		return new AmazonInsights(credentials);
	}

	public SessionClient getSessionClient() {
		return sessionClient;
	}

	public EventClient getEventClient() {
		return eventClient;
	}
}
