/*
 * Stand-in for the Facebook Android SDK 3.x LoggingBehavior: the one behaviour the app turns on.
 */
package com.facebook;

public enum LoggingBehavior {
	REQUESTS
}
