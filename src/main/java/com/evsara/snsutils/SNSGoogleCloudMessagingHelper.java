package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lazy singleton that registers the device with GCM once per process and caches the registration
 * ID together with the app versionCode it was obtained under.
 */
public class SNSGoogleCloudMessagingHelper {
	
	public static final String EXTRA_MESSAGE = "gcm_message";
	public static final String PROPERTY_REG_ID = "gcm_registration_id";
	private static final String PROPERTY_APP_VERSION = "gcm_appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;	
	
	private static SNSGoogleCloudMessagingHelper helper = null;
	public SNSGoogleCloudMessagingHelper()
	{
	}
	public static SNSGoogleCloudMessagingHelper getHelper()
	{		
		// Unsynchronized lazy init; calls from more than one thread at once can create two
		// instances.
		if(helper == null)
		{
			helper = new SNSGoogleCloudMessagingHelper();
		}
		return helper;
	}


    private final String TAG="SNSGCMHelper";


    boolean isInit = false;
    Activity activity=null;

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();  
    Context context;    
    String regid;
    TextView mDisplay;

    public void initSession(Activity act)
    {
    	// The latest activity is kept for onResume's check; registration runs only on the first call.
        activity = act;
    	if(isInit) return;
    	
        context = act.getApplicationContext();
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(act);
            // Never null: getRegistrationId returns "" when nothing usable is stored, so isEmpty()
            // is enough here.
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        
        isInit = true;
    }
    
    public void onResume()
    {

        // Result ignored; this call only shows the recovery dialog or finishes the activity when
        // Play Services went missing.
        checkPlayServices();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
    	
    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
    	
        String registrationId = mgr.getNSDefaultValue(PROPERTY_REG_ID);
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is discarded.
        int registeredVersion = mgr.getNSDefaultInt(PROPERTY_APP_VERSION);  
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {            
            // Turns the checked exception into an unchecked one, so a missing package aborts the
            // caller instead of yielding a version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registration is blocking network I/O, so it runs off the main thread; failures only set the
     * unused result message and leave nothing stored, so the next initSession retries.
     */
    private void registerInBackground() {
        new AsyncTask<String, String, String>() {
            String msg = "";
            @Override
            protected String doInBackground(String... arg) {
            	
                try {
                    // Covers the case where the task runs before initSession assigned gcm.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
           

			@Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
    }

    /**
     * Stores the registration ID and the app versionCode in the
     * config manager's defaults.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
    	int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        mgr.setNSDefaultValue(PROPERTY_REG_ID, regId);
        // The ID and version are written as a pair; getRegistrationId compares that version to
        // reject IDs from older builds.
        mgr.setNSDefaultInt(PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // An unrecoverable error closes the hosting activity, not just this helper.
                activity.finish();
            }
            return false;
        }
        return true;
    }   

}
