/*
 * Stand-in for the Kochava Android tracker (Feature): keeps the app id it was given and whether a
 * session is open. Nothing is sent.
 */
package com.kochava.android.tracker;

import android.content.Context;

public class Feature {
	static boolean debug = false;

	final String appId;
	boolean sessionStarted = false;

	public Feature(Context context, String appId) {
		this.appId = appId;
	}

	public static void enableDebug(boolean enable) {
		debug = enable;
	}

	public void startSession() {
		sessionStarted = true;
	}

	public void endSession() {
		sessionStarted = false;
	}
}
