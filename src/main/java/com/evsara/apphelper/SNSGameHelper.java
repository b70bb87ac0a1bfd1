/*
 * Game-specific layer over SNSGameHelperBase: the constructor fixes static platform settings,
 * getGameConfigParam adds fallback strings that are used only when the base class returns null,
 * and getGoogleLicenseKey rebuilds a key from an int table.
 */
package com.evsara.apphelper;

import com.evsara.apphelperbase.SNSGameHelperBase;
import com.evsara.snsutils.SNSConfigManager;

public final class SNSGameHelper extends SNSGameHelperBase {

	protected static SNSGameHelper gHelper = null;
	public static SNSGameHelper getHelper() {
		if(gHelper == null) {
			gHelper = new SNSGameHelper();
		}
		return gHelper;
	}
	public SNSGameHelper() {
		// Runs on every construction and overwrites the static flags, so building a helper resets
		// the platform to Google.
		SNSConfigManager.PLATFORM_CURRENT = SNSConfigManager.PLATFORM_GOOGLE;
		
		SNSConfigManager.AMAZON_GAMECIRCLE_USE = false;
		SNSConfigManager.DEVICE_KINDLE_HD_CURRENT = SNSConfigManager.DEVICE_KINDLE_HD_1280;
	}
	@Override
	public String getGameConfigParam(int index) {
		String result = super.getGameConfigParam(index);
		if(result != null) {
			return result;
		}else if(index == 1) {
			result = "12999763169054705758";
		}else if(index == PARAMTYPE_SUB_APP_ID) {
			// Since the constructor sets the platform to Google, this gives "0" unless
			// PLATFORM_CURRENT is changed to Amazon later.
			if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON) {
				result = "30";
			}else {
				result = "0";
			}
		}else if(index == PARAMTYPE_APPSCHEME) {
			result = "toproyalcasino";
		}else if(index == PARAMTYPE_APP_KEYWORD) {
			result = "slotscasino";
		}else if(index == PARAMTYPE_SAVEDATA_KEY) {
			result = "SlotsCasino";
		}
		return result;
	}
	@Override
	public String getGoogleLicenseKey() {
		int[] a = {/* encoded license key */};
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<a.length; ++i) {
			int t = 100;
			int mask = 126;
			int dir_c = a[i];		
			int dir_key = t;
			// 100 XOR 126 is 26, so each int becomes the char of its value XOR 26; for example, 75
			// gives 81, which is 'Q'.
			dir_c = dir_c ^ dir_key ^ mask;
			sb.append((char)dir_c);
		}
		mgr2.logErrorInfo("GoogleLicenseKey:"+sb);
		return sb.toString();
	}
}
