/*
 * Stand-in for the UMeng analytics agent (MobclickAgent): takes the event calls and keeps them in
 * memory, one line each ("event id|label|..."). Nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	static final List<String> events = new ArrayList<String>();

	static synchronized void record(String line) {
		events.add(line);
	}

	/**
	 * Each overload ignores the context and only appends a line, while the real agent uses the
	 * context to store and report events.
	 */
	public static void onEvent(Context context, String eventId) {
		record("event|" + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		record("event|" + eventId + "|" + label);
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
		record("event|" + eventId + "|" + label + "|" + count);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		record("event|" + eventId + "|" + attributes);
	}

	public static void onEventBegin(Context context, String eventId) {
		record("begin|" + eventId);
	}

	public static void onEventBegin(Context context, String eventId, String label) {
		record("begin|" + eventId + "|" + label);
	}

	public static void onEventEnd(Context context, String eventId) {
		record("end|" + eventId);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		record("end|" + eventId + "|" + label);
	}
}
