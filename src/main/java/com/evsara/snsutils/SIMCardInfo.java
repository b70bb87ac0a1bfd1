package com.evsara.snsutils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads carrier identity from the SIM through TelephonyManager; needs the phone-state permission
 * for these calls.
 */
public class SIMCardInfo {
	private TelephonyManager telephonyManager;
	private String IMSI;
	
	public final static int SIMTYPE_CHINA_MOBILE = 1;
	public final static int SIMTYPE_CHINA_UNICOM = 2;
	public final static int SIMTYPE_CHINA_TELECOM= 3;
	public final static int SIMTYPE_MALAYSIA_MAXIS= 4;
	
	public SIMCardInfo(Context con) {
		telephonyManager = (TelephonyManager) con
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getNativePhoneNumber() {
		return telephonyManager.getLine1Number();
	}

	/**
	 * get the current sim card type. the sim type include
	 * SIMTYPE_CHINA_MOBILE, SIMTYPE_CHINA_UNICOM, SIMTYPE_CHINA_TELECOM and
	 * SIMTYPE_MALAYSIA_MAXIS.
	 * 
	 * @return sim type if it is recognized; otherwise return 0.
	 */
	public int getProviderType() {
		// Stays 0 when there is no subscriber id or the prefix matches none of the listed codes.
		int provtype = 0;
		// Cached in the field on every call, so IMSI reflects only the most recent getProviderType
		// call.
		IMSI = telephonyManager.getSubscriberId();
		if (IMSI == null) {
			provtype = 0;
		} else {
			System.out.println(telephonyManager.getSimOperator());
			System.out.println(telephonyManager.getSimOperatorName());
			System.out.println(telephonyManager.getSimState());
			// map the IMSI prefix (MCC + MNC) to a carrier
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
					|| IMSI.startsWith("46007")) {
				provtype = SIMTYPE_CHINA_MOBILE;
			} else if (IMSI.startsWith("46001")) {
				provtype = SIMTYPE_CHINA_UNICOM;
			} else if (IMSI.startsWith("46003")) {
				provtype = SIMTYPE_CHINA_TELECOM;
			} else if (IMSI.startsWith("50212")|| IMSI.startsWith("50217")) {
				provtype = SIMTYPE_MALAYSIA_MAXIS;
			}
		}
		return provtype;
	}

}
