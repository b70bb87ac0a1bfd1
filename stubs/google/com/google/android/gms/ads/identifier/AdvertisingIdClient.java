/*
 * Stand-in for Google Play services AdvertisingIdClient: the advertising id is a UUID made on this
 * machine and kept for the process; limit-ad-tracking is off.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info info = new Info(UUID.randomUUID().toString(), false);

	public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
		return info;
	}

	public static class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
