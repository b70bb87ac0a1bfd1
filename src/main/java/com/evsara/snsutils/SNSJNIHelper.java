/*
 * Lazily created shared instance whose three methods are native, so calling them needs the
 * matching native library loaded.
 */
package com.evsara.snsutils;

public class SNSJNIHelper{

	private static SNSJNIHelper helper = null;
	public static SNSJNIHelper getHelper()
	{		
		if(helper == null)
		{
			helper = new SNSJNIHelper();
		}
		return helper;
	}
	
	public  native String getHashOfString(String md5String);
	public native String getHashOfStringCommon(String string);
	public native byte[] getDESKeyString();
}
