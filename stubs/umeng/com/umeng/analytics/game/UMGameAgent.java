/*
 * Stand-in for the UMeng game analytics agent (UMGameAgent): keeps the debug flag, whether the
 * session is running, and each payment it is told of, in memory. Nothing is sent.
 */
package com.umeng.analytics.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UMGameAgent {
	static boolean debugMode = false;
	static boolean initialized = false;
	static boolean resumed = false;
	static final List<String> payments = new ArrayList<String>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * Only sets a flag; the real init uses the context.
	 */
	public static void init(Context context) {
		initialized = true;
	}

	public static void onPause(Context context) {
		resumed = false;
	}

	public static void onResume(Context context) {
		resumed = true;
	}

	public static synchronized void pay(double money, String item, int number, double price, int source) {
		payments.add(money + "|" + item + "|" + number + "|" + price + "|" + source);
	}

	public static synchronized void pay(double money, double coin, int source) {
		payments.add(money + "|" + coin + "|" + source);
	}
}
