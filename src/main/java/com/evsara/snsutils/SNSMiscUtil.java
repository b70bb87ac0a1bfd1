/*
 * Groups small static helpers: merging JSON objects, formatting second-based timestamps, reading
 * device locale, build and storage state, and holding a shared advertising ID.
 */
package com.evsara.snsutils;

import android.os.Build;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSMiscUtil
{
	public static String adid = null;
	
	/**
	 * Copies each key of source whose value is neither absent nor JSON null into target,
	 * overwriting keys target already has. Any exception, such as the one raised when an empty
	 * source returns null from names(), is logged and ends the copy, and keys already copied stay
	 * in target.
	 */
	public static void joinJSONObjects(JSONObject target, JSONObject source)
	{
		try
		{
			JSONArray names = source.names();
			for (int i = 0; i < names.length(); i++)
			{
				Object value = source.opt(names.optString(i));
				if (value == null || value == JSONObject.NULL)
				{
					continue;
				}
				
				target.put(names.optString(i), value);
			}
		}
		catch (Exception e)
		{
			SNSConfigManager.getConfigManager().logException(e);
		}
	}
	
	/**
	 * timestamp is in seconds and is multiplied by 1000 for Date, so 60 becomes 60000 ms; the
	 * pattern is applied with the default locale and time zone.
	 */
	public static String convertTimestampToString(long timestamp, String fmtStr)
	{
		SimpleDateFormat fmt = new SimpleDateFormat(fmtStr);
		String dateString = fmt.format(new Date(timestamp * 1000));
		return dateString;
	}
	
	public static String getDeviceLanguage()
	{
		// Case is changed under Locale.US so the result does not depend on the casing rules of the
		// device's own locale.
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
	}
	
	public static String getDeviceCountry()
	{
		return Locale.getDefault().getCountry().toUpperCase(Locale.US);
	}
	
	public static String getOSVersion()
	{
	    return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceModel()
	{
	    return Build.MODEL;
	}
	
	public static String getDeviceBrand()
	{
		return Build.MANUFACTURER;
	}
	
	public static boolean isExternalStorageWritable()
	{
	    String state = Environment.getExternalStorageState();
	    // Only a mounted medium counts as writable, while the read check below also accepts a
	    // read-only mount.
	    boolean isWritable = Environment.MEDIA_MOUNTED.equals(state);
	    return isWritable;
	}
		
	public static boolean isExternalStorageReadable()
    {
		String state = Environment.getExternalStorageState();
		boolean isReadable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
		return isReadable;
	}
	
	public static boolean unzipFile(String zipFile, String destPath) {
		
		boolean result = false;
		return result;
	}
	
	/**
	 * Returns the static adid, which starts null until something assigns it.
	 */
	public static String getAdId() {
	    return adid;
	}
	
};
