/*
 * Stand-in for the Amazon Insights session client: keeps whether the session is paused.
 */
package com.amazon.insights;

public class SessionClient {
	boolean paused = false;

	public void pauseSession() {
		paused = true;
	}

	public void resumeSession() {
		paused = false;
	}
}
