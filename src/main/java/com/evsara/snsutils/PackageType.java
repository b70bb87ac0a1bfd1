/*
 * Singleton that reads the package type, the app keyword and an optional load/save switch from the
 * app's manifest meta-data in initSession, then serves them. Before initSession the type is -1 and
 * the keyword is empty.
 */
package com.evsara.snsutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageType {
	static PackageType s_instance = null;
	
	public static final int PT_MM_CN_WEIXIN_MM = 4;
	public static final int PT_TOPGAME_CN_WEIXIN_ALIPAY = 2;
	public static final int PT_GOOGLE_TW_FACEBOOK = 3;
	public static final int PT_GOOGLE_EN_FACEBOOK = 1;
	public static final int PT_GOOGLE_KR_KAKAO = 10;
	public static final int PT_AMAZON_EN_FACEBOOK = 5;
	public static final int PT_MM_CN_WEIXIN_MM_ALIPAY = 6;
	public static final int PT_MAXIS_EN_FACEBOOK_MAXIS = 7;
	public static final int PT_CY_EN_FACEBOOK_CY = 8;
	public static final int PT_MM_CN_WEIXIN_MM_TUYOO = 9;
	public static final int PT_GOOGLE_TH_FACEBOOK = 12;
	public static final int PT_MOL_EN_FACEBOOK_MOL = 11;//马来西亚MOL运营商

	private int current_package_type = -1;
	private String keyword = "";
	
	public static int SNS_DISABLE_GAME_LOADSAVE = 0;//游戏存档进后台同步开关
	
	public static PackageType instance() {
		if(s_instance == null) {
			s_instance = new PackageType();
		}
		return s_instance;
	}
	public Object readManifestMeta(Context c, String name) {
		Object value = null;
		try {
			ApplicationInfo appInfo = c.getPackageManager()
			        .getApplicationInfo(c.getPackageName(),
			                PackageManager.GET_META_DATA);
			// A name absent from the bundle gives null; NameNotFoundException is logged and also
			// gives null.
			value = appInfo.metaData.get(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	public void initSession(Context c) {
		// The read happens once: after it the type is no longer -1, so later calls keep the first
		// values.
		if(current_package_type == -1) {
			Object obj = readManifestMeta(c,"PACKAGE_TYPE");
			// PACKAGE_TYPE must be an integer meta-data entry, because the value is cast and
			// unboxed here.
			current_package_type = (Integer)obj;
			keyword = (String)readManifestMeta(c,"APP_KEYWORD");
			
			obj = readManifestMeta(c,"SNS_DISABLE_GAME_LOADSAVE");
			if(obj != null) {
				// The static switch keeps its default 0 when the entry is absent.
				SNS_DISABLE_GAME_LOADSAVE = (Integer)obj;
			}
		}
	}
	public int getPackageType() {
		return current_package_type;
	}
	public String getPackageAppKeyword() {
		return keyword;
	}
}
