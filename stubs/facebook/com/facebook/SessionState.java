/*
 * Stand-in for the Facebook Android SDK 3.x SessionState: the states a stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
