/*
 * Supplies the push service with its intent prefix, report ids, MAC prefix and notification
 * activity.
 */
package com.evsara.snsutils;

public abstract class SNSPushServiceListener {

	public abstract String getPackageID();
	public abstract String getAppID();
	public abstract String getUserID();
	public abstract String getKHMACPrefix();
	
	public abstract Class getIntentClass();
	
}
