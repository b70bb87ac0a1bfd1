/*
 * Stand-in for Google Analytics (v2) EasyTracker: takes the activity start/stop calls and keeps,
 * in memory, the activities started and not yet stopped. Nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static EasyTracker instance = null;

	final List<Activity> startedActivities = new ArrayList<Activity>();

	public static synchronized EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		startedActivities.add(activity);
	}

	/**
	 * The code may pass null (its main activity is not set yet); that stops nothing.
	 */
	public void activityStop(Activity activity) {
		startedActivities.remove(activity);
	}
}
