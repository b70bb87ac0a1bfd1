/*
 * Stand-in for Google Play services GCM (GoogleCloudMessaging): registration answers with an id
 * made on this machine ("standin-" + a UUID), one id for the process. Nothing leaves the machine.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance = null;

	private String registrationId = null;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Blocking in the real service, so the code calls it from a background thread.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null) {
			registrationId = "standin-" + UUID.randomUUID().toString();
		}
		return registrationId;
	}
}
