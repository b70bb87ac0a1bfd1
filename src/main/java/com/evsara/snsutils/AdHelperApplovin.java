/*
 * Wraps the AppLovin SDK for three jobs: interstitials, rewarded videos that credit coins, and
 * retargeting postbacks sent over HTTP. init must run first with an activity, because it creates
 * the SDK objects, reads the SDK key and preloads a video. Until then haveVideoAd, preLoadVideoAd
 * and showOfferWall do nothing and no postbacks are sent. Received interstitials go through
 * loadCallback to the UI thread. Rewards hop from the UI thread to the game's GL thread before
 * coins are added. Each postback runs on its own AsyncTask, which adds the advertising id off the
 * main thread.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AdHelperApplovin extends SNSPluginBase{
	public static final String TAG = "AppLovinRetargeting";
	private static AdHelperApplovin helper = null;
	public static AdHelperApplovin getHelper() {
		if(helper == null) {
			helper = new AdHelperApplovin();
		}
		return helper;
	}
	private static String sdkKey = null;
	
	/**
	 * Set last in init, after every SDK object exists, so a true value means they are ready;
	 * volatile makes the write visible to other threads.
	 */
	private volatile boolean initSession = false;
	private Activity activityContext;
	private AppLovinInterstitialAdDialog interstitialAdDialog;
	
	private AppLovinIncentivizedInterstitial myIncentInter;
	private AppLovinSdk sdk;
	
	public AdHelperApplovin() {
	}
	public void init(Activity activity) {
		// Repeat calls are ignored, so the activity from the first call stays the one used for
		// showing ads and for UI-thread hops.
		if(!initSession) {
			activityContext = activity;
			sdk = AppLovinSdk.getInstance(activity);
			sdk.initializeSdk();
						
			interstitialAdDialog = AppLovinInterstitialAd.create(sdk, activity);
			myIncentInter = AppLovinIncentivizedInterstitial.create(activityContext);
			sdkKey = SNSConfigManager.getConfigManager().getSystemInfoValue("kApplovinSDKKey");
			// A key of three characters or fewer, or no key, leaves postbacks off.
			if(sdkKey != null && sdkKey.length()>3) {//如果配置了key，就用applovin的分析工具
				useRetargeting = true;
			}
			initSession = true;
			preLoadVideoAd();
		}
	}
	
	/**
	 * Used by showOfferWall: every ad received here is shown at once, so a successful load amounts
	 * to a show.
	 */
	AppLovinAdLoadListener loadCallback = new AppLovinAdLoadListener()
	{
		@Override
		public void adReceived(AppLovinAd ad)
		{
			Log.d("AdLoadListener", "Received ad");
			scheduleAdDisplay(ad);
		}
		@Override
		public void failedToReceiveAd(int errorCode)
		{
			// Codes from 200 to 499 are only a warning; for example, 204 logs a warning while -1
			// or 500 logs an error.
			if ( errorCode >= 200 && errorCode < 500 )
			{
				Log.w("AdLoadListener", "No ad returned, ignore");
			}
			else
			{
				Log.e("AdLoadListener", "Failed to receive ad with error code " + errorCode);
			}
		}
	};
	private void scheduleAdDisplay(final AppLovinAd ad)
	{
		// Display is posted to the UI thread of the activity that was given to init.
		activityContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				interstitialAdDialog.showAndRender(ad);
			}
		});
	}
	public boolean haveVideoAd() {
		if(initSession && myIncentInter != null) {
			return myIncentInter.isAdReadyToDisplay();
		}
		return false;
	}
	public void preLoadVideoAd() {
		if(initSession && myIncentInter != null) {
			myIncentInter.preload(new AppLovinAdLoadListener() {
                                @Override
                                public void adReceived(AppLovinAd ad) {
					Log.d("AdLoadListener","video ad Received.");
                                }

                                @Override
                                public void failedToReceiveAd(int errorCode) {
                                       Log.d("AdLoadListener","video ad Received faile.");
                                }
                        });
		}
	}
	public void showOfferWall() {
		if(initSession) {
			// Requests the next interstitial; display happens in loadCallback once it arrives, and
			// a failure is only logged.
			sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, loadCallback);
		}
	}
	public void showVideoAd() {
		// When no video is ready, the else branch starts a preload instead, so a later call may
		// find one.
		if(myIncentInter.isAdReadyToDisplay()){
                        myIncentInter.show(activityContext, new AppLovinAdRewardListener() {
                                @Override
                                public void userOverQuota(AppLovinAd appLovinAd, Map map) {
                                }
                                @Override
                                public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
                                }
                                @Override
                                public void userRewardVerified(AppLovinAd appLovinAd, final Map map) {
					final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                                        String currency = (String)map.get("currency");

                                        String amountGiven = (String)map.get("amount");
					// The amount arrives as a string: "25.0" parses to 25.0f and the int cast
					// below makes it 25 coins. A null amount makes parseFloat throw.
					final float amount = Float.parseFloat(amountGiven);
					activityContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The coin credit goes through the game data listener's
								// runOnGLThread, so the resource change happens on the game's
								// thread and not on the UI thread.
								mgr.getGameDataListener().runOnGLThread(new Runnable() {
										@Override
										public void run() {
											mgr.addGameResource(SNSConfigManager.RESOURCE_TYPE_COIN, (int)amount);
										}
									});
							}
						});
			        }

	                        @Override
              	          public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
                        	  }

	                        @Override
        	                public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
               		        }
                          });
 		}
                else{
			preLoadVideoAd();
  		}
	}
	
	/**
	 * Only init sets this to true, so all four postback methods do nothing before init or without
	 * a usable key.
	 */
	private boolean useRetargeting = false;
	public void landing(Context context) {
					if(useRetargeting) {
						// Each URL is the pixel endpoint plus event pairs and the shared device
						// pairs, for example
						// ?event=landing&platform=android&sdkKey=...&device_type=phone. The gaid
						// and dnt pairs are appended later on the worker thread.
						String parameter = "?event=landing" + sharedParameters(context);
						String postbackUrl = "http://rt.applovin.com/2.0/pix" + parameter;
						new AppLovinPostbackTask(context).execute(postbackUrl);
					}
	}
	public void product(Context context, String subEvent) {
					if(useRetargeting) {
						// subEvent here and revenue in checkout are inserted as given, so they
						// must already be URL-safe.
						String parameter = "?event=postinstall&sub_event=" + subEvent + sharedParameters(context);
						String postbackUrl = "http://rt.applovin.com/2.0/pix" + parameter;
						new AppLovinPostbackTask(context).execute(postbackUrl);
					}
	}
	public void cart(Context context) {
					if(useRetargeting) {
						String parameter = "?event=cart" + sharedParameters(context);
						String postbackUrl = "http://rt.applovin.com/2.0/pix" + parameter;
						new AppLovinPostbackTask(context).execute(postbackUrl);
					}
	}
	public void checkout(Context context, String revenue) {
					if(useRetargeting) {
						String parameter = "?event=checkout&revenue=" + revenue + sharedParameters(context);
						String postbackUrl = "http://rt.applovin.com/2.0/pix" + parameter;
						new AppLovinPostbackTask(context).execute(postbackUrl);
					}
	}
	private static String sharedParameters(Context context)
	{
		// Only brand and model are URL-encoded, since device names can contain spaces; sdkKey and
		// the package name go in as is.
		return "&platform=android&sdkKey=" + sdkKey + "&package_name=" + collectPackageName(context)
				+ "&brand=" + encodeParameter(getDeviceBrand()) + "&model=" + encodeParameter(getDeviceModel()) + "&device_type=" + (isTablet(context) ? "tablet" : "phone");
	}
	/**
	 * params[0] must be the URL string. Every exception is caught and logged, and the result is
	 * always true.
	 */
	private static class AppLovinPostbackTask
			extends AsyncTask
	{
		private final Context context;
		private AppLovinPostbackTask(Context context)
		{
			this.context = context;
		}
		@Override
		protected Object doInBackground(Object[] params)
		{
			try
			{
				String url = (String)params[0];
				sendHttpRequest(url);
			}
			catch ( Exception ex )
			{
				android.util.Log.e(TAG, "Failed to notify AppLovin retargeting: ", ex);
			}
			return true;
		}
		private AdvertisingIdClient.Info collectGoogleAdvertisingInfo(final Context context)
		{
			try
			{
				// Returns null on any failure; the caller then sends an empty gaid with dnt=false.
				return AdvertisingIdClient.getAdvertisingIdInfo(context);
			}
			catch ( GooglePlayServicesNotAvailableException ex )
			{
				android.util.Log.w(TAG, "Unable to collect Google Advertising ID; please link Google Play Services.");
			}
			catch ( Exception ex )
			{
				android.util.Log.w(TAG, "Unable to collect Google Advertising ID.", ex);
			}
			return null;
		}
		private void sendHttpRequest(final String urlString)
				throws IOException
		{
			// Retrieve data that must not be collected on main thread
			AdvertisingIdClient.Info advertisingInfo = collectGoogleAdvertisingInfo(context);
			String gaid = "";
			boolean dnt = false;
			if (advertisingInfo != null)
			{
				gaid = advertisingInfo.getId();
				dnt = advertisingInfo.isLimitAdTrackingEnabled();
			}

			// With limit-ad-tracking on, nothing is sent at all, so the dnt value in the URL is
			// always false; with no advertising info, the URL ends in &gaid=&dnt=false.
			if(!dnt) {
				final String urlWithGaid = urlString + "&gaid=" + gaid + "&dnt=" + dnt;
				final URL url = new URL(urlWithGaid);
				android.util.Log.d(TAG, "Sending postback to " + url);
				final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				// Each timeout is 5*60*1000 = 300000 ms, which is five minutes.
				urlConnection.setConnectTimeout(5 * 60 * 1000);
				urlConnection.setReadTimeout(5 * 60 * 1000);
				urlConnection.setUseCaches(false);
				urlConnection.setDefaultUseCaches(false);
				// getResponseCode performs the request. Only 200 counts as success, so a 204, for
				// example, is logged as a failure.
				final int status = urlConnection.getResponseCode();
				urlConnection.disconnect();
				if ( status != 200 )
				{
					android.util.Log.e(TAG, "Failed to notify AppLovin retargeting: " + status + " - please check your SDK key, product IDs and event type.");
				}
				else
				{
					android.util.Log.d(TAG, "Notified AppLovin successfully: " + urlString);
				}
			}
		}
	}
	private static String encodeParameter(final String parameter)
	{
		try
		{
			// UTF-8 is a standard charset on every Java platform, so the empty-string fallback is
			// not reached in practice.
			return URLEncoder.encode(parameter, "UTF-8");
		}
		catch ( UnsupportedEncodingException ex )
		{
			ex.printStackTrace();
		}
		return "";
	}
	private static String getDeviceBrand()
	{
		return android.os.Build.MANUFACTURER;
	}
	private static String getDeviceModel()
	{
		return android.os.Build.MODEL;
	}
	private static String collectPackageName(final Context context)
	{
		return context.getPackageName();
	}
	static boolean isTablet(final Context context)
	{
		// Keeps only the size bits of screenLayout, so LARGE and XLARGE count as a tablet and
		// NORMAL or SMALL as a phone.
		return ( context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
