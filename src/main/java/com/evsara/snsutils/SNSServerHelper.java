/*
 * Singleton that drives the game's startup load sequence and forwards activity lifecycle events to
 * billing, social, stats and plugin helpers. startGame and onApplicationGoesForground set
 * m_iHelperState and start a SNSServerStatusRequest. Each later call to loadFinished moves the
 * state one step: status, save data, items, and finally the game scene, which starts once per
 * instance. Reward flows (email gift links, install tasks, cross-promo tasks) keep their pending
 * work as strings in the config manager's NS defaults, and some of them confirm with the server
 * over signed HTTP posts before a prize is granted. Popup offers rotate through a comma-separated
 * vendor list, using m_popupShown as the cursor.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSServerHelper {
	/**
	 * Salt appended to the MD5 of the raw gift JSON in the non-email branch of showEmailLinkPrize;
	 * the stored gmLinkGiftSig must match that double hash.
	 */
	private static final String sigstr = "YOUR_GIFT_LINK_SALT";
	
	/**
	 * Values for m_iHelperState; loadFinished picks its branch by comparing against these.
	 */
	public final static int STATE_NONE 				= 0;
	public final static int STATE_LOAD_STATUS 		= 1;
	public final static int STATE_LOAD_SAVE_DATA 	= 2;
	public final static int STATE_LOAD_ITEMS 		= 3;
	public final static int STATE_LOAD_LANGUAGE 	= 4;
	public final static int STATE_SYNC_TIME 		= 5;
	public final static int STATE_RELOAD_STATUS 	= 6;
	public final static int STATE_LOAD_NOTICEIMAGE 	= 7;
	
	
	/**
	 * Created lazily by getHelper and set to null in onDestroy, so the next getHelper builds a
	 * fresh instance with m_bStarted false and the state back at STATE_NONE.
	 */
	static SNSServerHelper gServerHelper 			= null;
	
	private Activity mainActivity 					= null;
	private SNSConfigManager mgr 					= null;
	private SNSApplicationListener appDelegate 		= null;
	
	
	/**
	 * Set true the first time startGameScene runs. It gates onApplicationGoesForground and the
	 * lazy remote update in checkAWSData.
	 */
	boolean m_bStarted = false;
	private int m_iHelperState = STATE_NONE;
	/**
	 * Value of getCurrentTime when the app went to the background; onApplicationGoesForground
	 * compares it with the current time.
	 */
	private long sleepTime = 0;
	
	public static SNSServerHelper getHelper()
	{
		if(gServerHelper==null)
			gServerHelper = new SNSServerHelper();
		return gServerHelper;
	}
	
	public void setAppDelegate(SNSApplicationListener app)
	{
		appDelegate = app;
	}
	
	/**
	 * Binds the config manager to the activity. It turns the GrowMobile flag on only when both the
	 * key and the secret are longer than 3 characters; nothing here ever turns the flag off.
	 */
	public void setActivity(Activity act)
	{
		mainActivity = act;
		mgr = SNSConfigManager.getConfigManager();
		mgr.setContext(act);
		
		String growMobileKey = mgr.getSystemInfoValue("kGrowMobileAppKey");
		String growMobileSecret = mgr.getSystemInfoValue("kGrowMobileAppSecret");
		if(growMobileKey!=null && growMobileKey.length()>3 && 
		   growMobileSecret!=null && growMobileSecret.length()>3) {
			
			mgr.m_bIsGrowMobileEnabled = true;
		}
	}
	
	/**
	 * Counts launches in playTimes and starts the load chain only when every config file verifies;
	 * otherwise only the corrupt-file message is shown and the state stays where it was.
	 */
	public void initSession(Activity act)
	{
		mainActivity = act;
		mgr = SNSConfigManager.getConfigManager();
		mgr.setContext(act);
		
		int playTimes = mgr.getNSDefaultInt("playTimes");
		playTimes++;
		mgr.setNSDefaultInt("playTimes", playTimes);
		
		// The force-quit flag is reset on each fresh session, so it only affects the run that set
		// it.
		int forceQuit = mgr.getNSDefaultInt("kForceQuitOnBgMode");
		if(forceQuit==1) {
			mgr.setNSDefaultInt("kForceQuitOnBgMode", 0);
		}
		
		if(!mgr.verifyAllConfigFiles()) {
			mgr.showConfigFileCorrupt();
		} else {
			startGame();
		}
	}
	
	public void startGame()
	{
		// The state must be set before the request starts so that its completion call to
		// loadFinished takes the LOAD_STATUS branch.
		m_iHelperState = STATE_LOAD_STATUS;
		new SNSServerStatusRequest().start();
	}
	
	public boolean getIsGameStarted()
	{
		return m_bStarted;
	}
	
	/**
	 * Step function of the load sequence, called once per finished step. Each branch advances
	 * m_iHelperState before it starts the next asynchronous step, so the next call to loadFinished
	 * lands in the following branch.
	 */
	public void loadFinished()
	{
		// No config manager means neither setActivity nor initSession has run; the call is ignored
		// and the state is left unchanged.
		if(mgr == null) return;
		
		mgr.logErrorInfo("loadFinished:status=" + m_iHelperState);
		boolean start = false;
		if(m_iHelperState == STATE_LOAD_STATUS) {
			
			// Advanced before the sub-loads start, because checkAWSData and the direct recursive
			// call below can re-enter loadFinished synchronously and must reach the LOAD_SAVE_DATA
			// branch.
			m_iHelperState = STATE_LOAD_SAVE_DATA;
			//STATE_LOAD_SAVE_DATA
			SNSBindMailHelper.getHelper().initSession();
			
			// with kForceLoadAWS set, checkAWSData takes the step over (it calls loadFinished)
			boolean awsLoads = mgr.getNSDefaultInt("kForceLoadAWS")==1;
			// Passing false marks the game as not yet loaded. If kForceLoadAWS is set but the mail
			// account is not logged in, this clears the flag and calls loadFinished itself.
			checkAWSData(false);
			
			// When the AWS path owns this step, or the game group is bingo, this branch does not
			// advance the chain itself.
			if(!awsLoads && mgr.getGameGroup()!=SNSConfigManager.GAMEGROUP_BINGO)
			{
				int loadRemote   = mgr.getConfigInt("loadSave");
				int remoteSaveID = mgr.getConfigInt("saveID");
				int localSaveID  = mgr.getSaveID();
				int isUsingRecover = mgr.getConfigInt("kIsRecoveredSaveFile");

				// The remote save is loaded when the server forces it, or when the remote save is
				// newer and the local save is not a recovered one. Example: loadSave 0, saveID 5,
				// local 3, recovered 0 gives a load; with recovered 1 the step finishes at once.
				if(loadRemote>0 || (localSaveID<remoteSaveID && isUsingRecover==0)) {
                    SNSLoadGameRequest loader = new SNSLoadGameRequest();
                    loader.start();
				} else {
					// Recursing here treats the save-data step as already done and moves straight
					// on to the item load.
					mgr.logErrorInfo("loadFinished:no need to load remote savedata");
					//no start, finish directly.
					loadFinished();
				}
			}
		}
		else if(m_iHelperState == STATE_LOAD_SAVE_DATA) {
			// Goes straight to LOAD_NOTICEIMAGE, so the call that follows the item load starts the
			// game scene.
			m_iHelperState = STATE_LOAD_NOTICEIMAGE;
			//load items
			SNSLoadItemsRequest loader = SNSLoadItemsRequest.getSNSLoadItemsRequest();
			loader.start(appDelegate);
		}
		else if(m_iHelperState == STATE_LOAD_NOTICEIMAGE) {
				// The scene start is deferred to the end of the method, after the state has been
				// reset to STATE_NONE.
				start = true;
	        	m_iHelperState = STATE_NONE;
		} 
		else if(m_iHelperState == STATE_RELOAD_STATUS) {
			// Resume path from onApplicationGoesForground. It re-checks force update, shows
			// notices, refreshes billing inventory and calls checkAWSData with true because the
			// game is already running.
			m_iHelperState = STATE_NONE;
			checkForceUpdateOrBlock();
			SNSConfigManager.getConfigManager().showInGameNotice();
			SNSGoogleBillingHelper.getHelper().queryInventory();
			checkAWSData(true);
		}
		if(start)
        	startGameScene();
	}
	
	private void startGameScene()
	{
		// Runs the body once per helper instance. m_bStarted stays true even when a force update
		// blocks the scene. appDelegate must already be set through setAppDelegate.
		if(!m_bStarted) {
			m_bStarted = true;
			SNSConfigManager.getConfigManager().logErrorInfo("startGameScene");
			if(!checkForceUpdateOrBlock()) {
				// Order matters: the delegate loads config files, then save data, and only then
				// builds the scene.
				appDelegate.loadConfigFiles();
				appDelegate.loadSaveData();
				appDelegate.startGameScene();
			}
		}
	}
	
	public void onGameSceneLoaded(Activity act, Bundle savedInstanceState)
	{
		// Exceptions from setActivity are printed and swallowed, so the rest of the setup still
		// runs.
		try {
			this.setActivity(act);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The listed billing platforms get Google billing (when the platform is Google) and the
		// shared ad plugins. The Amazon platform gets its own ad and game-service plugins.
		if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_GOOGLE
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MAXIS 
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MOL 
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_CHANGYOU
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATFTM
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATTHAI
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PAYPAL
				) {

			if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_GOOGLE) {
				try {
					SNSGoogleBillingHelper.getHelper().startGoogleBillingService(act);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "init", act);
			SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "landing", act);
			
			SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "init", act);
			// The Handler is built inside the UI-thread runnable so that it binds to the main
			// Looper; the offer wall is requested about 5000 ms later.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "showOfferWall");
						}
					}, 5000);			
				}
			});
			
		} else if(SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_AMAZON) {
			//for amazon platform
			SNSConfigManager.callPluginMethod("SNSAmazonAdsHelper", "getHelper", "init", act);
			SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "init", act);
		    	    
		}
		SNSPromotionViewController.getController().loadNoticeList();
		showEmailLinkPrize();
		
		mgr.showInGameNotice();
		SNSNoticeInfoRequest.getSNSNoticeInfoRequest().start();
		
		SNSStatsHelper.getHelper().initSession();
		

        SNSConfigManager.callPluginMethod("SNSVoiChannelHelper", "getHelper", "init", act);

		SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "init", act);

		SNSConfigManager.callPluginMethod("SNSParbatFtmBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "init", act);
        // Asks the billing plugin to query the server for earlier purchase results, with 0 as the
        // argument.
        SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "requestServerBuyResult", 0);
		SNSConfigManager.callPluginMethod("SNSMolBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "init", act);
        SNSConfigManager.callPluginMethod("SNSVoiChannelHelper", "getHelper", "init", act);

		// Receives savedInstanceState so SNSFacebookHelper can restore its session state.
		SNSFacebookHelper.getHelper().startSession(act, savedInstanceState);
		
		// All three reward checks share one try block, so an exception in an earlier check skips
		// the ones after it.
		try {
			this.checkCrossPromoCondition();
			this.checkInstallTaskPrize();
			this.checkCrossPromoTaskPrize();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(mgr.getConfigInt("kDisableUploadSave")==0) {
			mgr.getGameDataListener().getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_EXP);
			mgr.getConfigInt("kLastUploadSaveID");
			mgr.getTodayDate();
			mgr.getConfigInt("kLastUploadSaveDate");
		}

        // Paired with activityStop in onApplicationGoesBackground.
        EasyTracker.getInstance().activityStart(act);

        SNSConfigManager.callPluginMethod("SNSKochavaHelper", "getHelper", "init", act);
        SNSConfigManager.callPluginMethod("SNSAdjustHelper", "getHelper", "init", act);

		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSAppsFlyerHelper", "getHelper", "init", act);

		SNSFacebookHelper.getHelper().checkIncomingNotification();


		SNSAmazonInsightsHelper.getHelper().initSession(act);
	}
    
	/**
	 * With kForceLoadAWS set to 1 and a logged-in mail account, it tags the bind-mail helper with
	 * the load phase and fetches remote data. If the account is not logged in, it clears the flag
	 * and calls loadFinished; outside LOAD_SAVE_DATA that call only logs.
	 */
	public void checkAWSData(boolean gameAlreadyLoaded)
	{
		int forceLoadAWS = mgr.getNSDefaultInt("kForceLoadAWS");
		if(forceLoadAWS==1) {
			if(SNSBindMailHelper.getHelper().isLoggedIn()) {
				if(gameAlreadyLoaded)
					SNSBindMailHelper.getHelper().gameStatus = SNSBindMailHelper.kBindEmailHelperStatusGameLoaded;
				else
					SNSBindMailHelper.getHelper().gameStatus = SNSBindMailHelper.kBindEmailHelperStatusGameStart;

				SNSBindMailHelper.getHelper().getRemoteData();
			} else {
				mgr.setNSDefaultValue("kForceLoadAWS", null);
				loadFinished();
			}
		} else {
			// Without the force flag, a lazy remote update happens only after the game scene has
			// started.
			if(m_bStarted) {
				SNSBindMailHelper.getHelper().updateDataLazy();
			}
		}
	}
	
	/**
	 * Grants a gift passed in through a link, once per gift ID. The gift JSON and its signature
	 * come from NS defaults. Two signature schemes are used, chosen by gmLinkType. Granted IDs are
	 * kept in the game's gmLinkGiftIdArray extra info.
	 */
	public void showEmailLinkPrize()
	{
		String giftInfo = mgr.getNSDefaultValue("gmLinkGift");
		if(giftInfo==null || giftInfo.length()==0)
			return;
		JSONObject giftInfoObj = null;
		try{
			giftInfoObj = new JSONObject(giftInfo);
		} catch(JSONException e) {
			e.printStackTrace();
			// Unparsable gift JSON returns before the final clear, so the stored gift stays in
			// defaults and is parsed again on the next call.
			return;
		}
		String sig = mgr.getNSDefaultValue("gmLinkGiftSig");
		String type = null;
		if(sig==null || sig.length()<=0)
			return;
		//get type
		type = mgr.getNSDefaultValue("gmLinkType");

		if(type!=null && type.equals("emailgift")) {
			String uid  = giftInfoObj.optString("uid");
			String coinName = giftInfoObj.optString("coinName");
			String awardNum = giftInfoObj.optString("awardNum");
			String gid  = giftInfoObj.optString("gid");

			// The hash covers the fields joined by dashes. Example: uid 12, coinName dollar,
			// awardNum 50, gid 7 gives 12-dollar-50-7.
			String sig2 = mgr.getGiftHash(String.format("%s-%s-%s-%s", uid, coinName, awardNum, gid));

			// Only gifts whose coin name is dollar are paid out in this branch; any other coin
			// name is dropped without a prize.
			if(sig.equals(sig2) && coinName.equals("dollar")) {
				String gift_id = giftInfoObj.optString("gid");
				boolean sendFlag = true;

				SNSGameDataListener data = mgr.getGameDataListener();
				Object obj = data.getExtraInfo("gmLinkGiftIdArray");

				JSONArray gmLinkGiftIdArray;

				// A gift ID already present in the array suppresses the prize; an absent array
				// starts a new one.
				if (obj != null) {
					gmLinkGiftIdArray = (JSONArray)obj;
					for (int i = 0; i < gmLinkGiftIdArray.length(); ++i) {
						String giftid = gmLinkGiftIdArray.optString(i);
						if (giftid.equals(gift_id)) {
							sendFlag = false;
							break;
						}
					}
				} else {
					gmLinkGiftIdArray = new JSONArray();
				}

				if(sendFlag) {
					String fmt = mgr.getSystemInfoValue("kGiftEmailTitle");
					String gameName = mgr.getLocalizedString("GameName", "AppName");
					// The title format receives the award number first and the game name second.
					String title = String.format(fmt, awardNum, gameName);

					int num = Integer.parseInt(awardNum);
					JSONObject gio = new JSONObject();
					try {
						gio.put("coin", num);
						gio.put("hint", title);
					} catch(JSONException e){
						e.printStackTrace();
					}
					// gmPrize is set before showInGameNotice is called, so the notice shown next
					// has this prize to use.
					mgr.setConfigValue("gmPrize", gio);
					SNSConfigManager.getConfigManager().showInGameNotice();

					//save gmLinkId to gmLinkGiftIdArray
					gmLinkGiftIdArray.put(gift_id);
					data.setExtraInfo("gmLinkGiftIdArray", gmLinkGiftIdArray);

				}
			}

		} else {
			// Signature over the raw JSON text: MD5 of (MD5 of giftInfo followed by sigstr).
			String sig2 = MD5Util.getMD5String(String.format("%s%s", MD5Util.getMD5String(giftInfo), sigstr));

			if(sig.equals(sig2)) {
				String uid = mgr.getCurrentUserID();

				String uid1  = giftInfoObj.optString("uid");
				String udid = mgr.getLocalMacAddress();
				String udid1  = giftInfoObj.optString("udid");


				// Stays -1 when uid is not numeric, so the public-gift case cannot match.
				int uid1_int = -1;
				try {
					uid1_int = Integer.parseInt(uid1);
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}

				// Three accepted targets: the same non-empty user ID other than 0, the same device
				// address, or a public gift whose uid is 0 and whose udid is the literal public.
				if((uid1 != null && uid != null && uid1.equals(uid)
						&& uid1.length() > 0 && !uid1.equals("0"))
						|| (udid1 != null && udid != null && udid1.equals(udid))
						|| (uid1_int == 0 && udid1.equals("public"))) {

					String gift_id = giftInfoObj.optString("gift_id");
					boolean sendFlag = true;

					SNSGameDataListener data = mgr.getGameDataListener();
					Object obj = data.getExtraInfo("gmLinkGiftIdArray");

					JSONArray gmLinkGiftIdArray;

					if (obj != null) {
						gmLinkGiftIdArray = (JSONArray)obj;
						for (int i = 0; i < gmLinkGiftIdArray.length(); ++i) {
							String giftid = gmLinkGiftIdArray.optString(i);
							if (giftid.equals(gift_id)) {
								sendFlag = false;
								break;
							}
						}
					} else {
						gmLinkGiftIdArray = new JSONArray();
					}

					if(sendFlag) {
						// Unlike the email branch, the whole gift object becomes the prize
						// payload.
						mgr.setConfigValue("gmPrize", giftInfoObj);
						SNSConfigManager.getConfigManager().showInGameNotice();

						//save gmLinkId to gmLinkGiftIdArray
						gmLinkGiftIdArray.put(gift_id);
						data.setExtraInfo("gmLinkGiftIdArray", gmLinkGiftIdArray);

					}
				}
			}
		}

		// Reached after either branch, whatever the outcome, so a checked gift is not examined
		// again; gmLinkType is left as it is.
		mgr.setNSDefaultValue("gmLinkGift", null);
		mgr.setNSDefaultValue("gmLinkGiftSig", null);
	}
	
	/**
	 * Stops analytics tracking, records sleepTime for the 30-unit check in
	 * onApplicationGoesForground, and flushes save data, stats and notices before the app is
	 * paused.
	 */
	public void onApplicationGoesBackground()
	{
        EasyTracker.getInstance().activityStop(mainActivity);
		sleepTime = SNSConfigManager.getConfigManager().getCurrentTime();
		SNSBindMailHelper.getHelper().updateDataLazy();
		uploadSaveDataToServer();
        SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "onPause");
		SNSConfigManager.callPluginMethod("SNSKochavaHelper", "getHelper", "onPause");
        SNSConfigManager.callPluginMethod("SNSAdjustHelper", "getHelper", "onPause");
		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "onPause");
		SNSAmazonInsightsHelper.getHelper().onPause();
		
		SNSPromotionViewController.getController().saveNoticeList();
		SNSStatsHelper.getHelper().saveStats();
		
		SNSFacebookHelper.getHelper().updateRankingDataLazy();
	}

	public void uploadSaveDataToServer()
	{
		uploadSaveDataToServer(null);
	}

	/**
	 * Saves the game and config on the game's GL thread, then starts the remote save upload with
	 * run as its callback. run is never invoked here when the manager or its listener is missing,
	 * or when the game group is bingo.
	 */
	public void uploadSaveDataToServer(final Runnable run) {
		if(mgr!=null && mgr.getGameDataListener()!=null) {
			mgr.getGameDataListener().runOnGLThread(new Runnable() {
                @Override
                public void run() {
					// Checked again because the listener can change between posting and running
					// the task.
					if (mgr.getGameDataListener() != null) {
						mgr.getGameDataListener().saveGame();
					}
					mgr.saveConfigInfo();
					if(mgr.getGameGroup()!=SNSConfigManager.GAMEGROUP_BINGO) {
						try {
							SNSSaveGameRequest request = new SNSSaveGameRequest();
							request.start(run);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
                }
            });
		}
	}
	
	public void onApplicationGoesForground()
	{
		// Does nothing before the first game scene has started, because the load chain is still
		// running.
		if(!m_bStarted)
			return;
        EasyTracker.getInstance().activityStart(mainActivity);
		// Outside debug mode, a return within 30 time units of going to the background skips the
		// reload and everything after it.
		if(!SNSConfigManager.DEBUG_MODE) {
			long now = SNSConfigManager.getConfigManager().getCurrentTime();
			if(now-sleepTime<30)
				return;
		}
		// Set before the request starts so that its loadFinished call takes the RELOAD_STATUS
		// branch.
		m_iHelperState = STATE_RELOAD_STATUS;
		new SNSServerStatusRequest().start();

		try {
			this.checkCrossPromoCondition();
			this.checkInstallTaskPrize();
			this.checkCrossPromoTaskPrize();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		SNSFacebookHelper.getHelper().checkIncomingNotification();
		//amazon
		if(mainActivity!=null) {
            SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "init", mainActivity);
		}
		SNSFacebookHelper.getHelper().updateRankingDataLazy();

		SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "landing", mainActivity);

		showEmailLinkPrize();
	}
	
	
	public void onResume()
	{
		SNSFacebookHelper.getHelper().onResume();

		SNSConfigManager.callPluginMethod("SNSKochavaHelper", "getHelper", "onResume");
		SNSConfigManager.callPluginMethod("SNSAdjustHelper", "getHelper", "onResume");
		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "onResume");
		SNSAmazonInsightsHelper.getHelper().onResume();
		SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "onResume");
		SNSConfigManager.callPluginMethod("SNSAppsFlyerHelper", "getHelper", "onResume");
	}
	
	public void onPause()
	{
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		SNSFacebookHelper.getHelper().onSaveInstanceState(outState);
	}
	
	/**
	 * Uses the Google config keys, or the Amazon keys on that platform. It shows the force-update
	 * dialog when the configured version is equal to or newer than the installed one and the link
	 * is longer than 10 characters. Example: configured 1.10, installed 1.9 gives a dialog.
	 */
	public boolean checkForceUpdateOrBlock()
	{
		boolean forceUpdateOrBlock = false;
		// This local variable shadows the mgr field, so the method also works before setActivity.
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String updateVer = mgr.getConfigValue("kForceUpdateVersionGoogle");
		String updateLink = mgr.getConfigValue("kForceUpdateLinkGoogle");
		if(SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_AMAZON) {
			updateVer = mgr.getConfigValue("kForceUpdateVersionAmazon");
			updateLink = mgr.getConfigValue("kForceUpdateLinkAmazon");
		}
		String localVer = mgr.getPackageVersion();
		if(updateVer!=null && compareVersions(updateVer, localVer)>=0 && 
		   updateLink!=null && updateLink.length()>10) {
			SNSConfigManager.getConfigManager().logErrorInfo("showForceUpdate");
			SNSConfigManager.getConfigManager().showForceUpdateDialog();
			forceUpdateOrBlock = true;
		}
		
		return forceUpdateOrBlock;
	}
	
	// Dotted versions part by part, numbers as numbers ("1.10" is after "1.9"), a missing part as 0.
	static int compareVersions(String a, String b)
	{
		// The split pattern escapes the dot because String.split takes a regular expression.
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for(int i=0; i<Math.max(pa.length, pb.length); i++) {
			// A missing part counts as 0, so 1.2 and 1.2.0 compare equal.
			String x = i<pa.length ? pa[i] : "0", y = i<pb.length ? pb[i] : "0";
			// Parts that are all digits compare numerically; any other part compares as text.
			// Example: 10 against 9 gives a positive result, while 2b against 10 compares
			// character by character.
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if(c!=0)
				return c;
		}
		return 0;
	}
	
	public void onDestroy()
	{
		// Dropping the singleton makes the next getHelper return a fresh helper that has not
		// started.
		gServerHelper = null;
		SNSConfigManager.getConfigManager().onDestroy();
		SNSLoadItemsRequest.stopDownload();

        SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "onDestroy");
        SNSConfigManager.callPluginMethod("SNSVoiChannelHelper", "getHelper", "logout");
	}
	
	public void sendServerHandler()
	{
	}
	
	public void updateSessionStatus(int type, Runnable runnable)
	{
	}
	
	/**
	 * Routes the result to the billing helper of the current platform, and then always to
	 * SNSFacebookHelper.
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		if(SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_GOOGLE) {
			SNSGoogleBillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
		} else if(SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_PAYPAL) {
            SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "onActivityResult", requestCode, resultCode, data);
		}
		SNSFacebookHelper.getHelper().onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Index in the popup vendor list of the next vendor to try; it wraps to 0 after the last one.
	 */
	int m_popupShown = 0;
	
	/**
	 * Handlers created with the no-argument constructor bind to the Looper of the thread that
	 * constructs this helper; sendEmptyMessage runs the plugin call on that thread.
	 */
	Handler appLovinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "showOfferWall");
		}
	};
	
	Handler appLovinVideoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "showVideoAd");
		}
	};
	
	Handler amazonAdsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            SNSConfigManager.callPluginMethod("SNSAmazonAdsHelper", "getHelper", "showOfferWall");
		}
	};
	
	/**
	 * Mode 1 stops once m_popupShown is non-zero; mode 2 tries on every call; any other mode does
	 * nothing. The vendor list comes from kPopupOfferList, or from kPopupOfferList2 when the first
	 * is empty.
	 */
	public void showPopupOffer()
	{
		int mode = mgr.getConfigInt("kPopupOfferMode");
		if(mode!=1 && mode!=2)
			return;
		if(mode==1 && m_popupShown>0)	
			return;
		
		String vender = null;
		String venderStr = mgr.getConfigValue("kPopupOfferList");
		if(venderStr==null || venderStr.length()==0) {
			venderStr = mgr.getConfigValue("kPopupOfferList2");
			if(venderStr==null || venderStr.length()==0)
				return;
		}
		String[] venderArr = venderStr.split(",");
		
		int skipCount = 0;
		// Tries at most one full round of vendors and stops at the first one that shows. Example:
		// list applovin,foo,engage with index 1 tries foo (fails), then engage (succeeds), and the
		// index wraps to 0.
		while(true){
			if(m_popupShown>=venderArr.length)
				break;
			if(skipCount>=venderArr.length)
				break; //safe counter
			vender = venderArr[m_popupShown];
			
			m_popupShown++;
			if(m_popupShown>=venderArr.length)
				m_popupShown=0;
			
			skipCount++;
			if(showPopupOfferOfType(vender))
				break;
		}
	}
	
	public boolean showPopupOfferOfType(String type)
	{
		boolean success = true;
		
		// In debug mode no offer is shown, yet the result stays true, so the rotation stops after
		// one vendor.
		if(SNSConfigManager.DEBUG_MODE==false) {
			// On the Amazon platform every type goes to the Amazon handler.
			if(SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_AMAZON) {
				amazonAdsHandler.sendEmptyMessage(0);
			}
			else if(type.equals("applovin") ) {
				appLovinHandler.sendEmptyMessage(0);
			} else if(type.equals("applovinVideo")) {
				appLovinVideoHandler.sendEmptyMessage(0);
			} else if(type.equals("engage")) {
				// This offer wall call runs on a new named thread instead of a Handler.
				Thread engageThread = new Thread("engageThread") {
					@Override
					public void run() {
                        SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "showOfferWall");
					}
				};
				engageThread.start();
			}  else {
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * MD5 of (MD5 of param followed by a fixed salt). Both sides of the cross-promo handshake and
	 * the prizeTask.php requests use it.
	 */
	private String hashCrossPromoParams(String param)
	{
		return MD5Util.getMD5String(String.format("%s%s", MD5Util.getMD5String(param), "YOUR_CROSS_PROMO_SALT"));
	}
	
	/**
	 * Opens the promoted app and records a pending task that checkCrossPromoTaskPrize later
	 * confirms with the server. The notice's urlScheme, cut at its scheme separator, is used as
	 * the package name to launch.
	 */
	public void startCrossPromoTask(JSONObject notice)
	{	
		String urlScheme = notice.optString("urlScheme");
		if(urlScheme==null)
			return;
		
		int idx = urlScheme.indexOf("://");
		if(idx>-1) {
			urlScheme = urlScheme.substring(0, idx);
			
			if(urlScheme==null || urlScheme.length()==0)
				return;
		}
		
		String appID = mgr.getSystemInfoValue("kFlurryCallbackAppID");
		String noticeID = notice.optString("id");
		
		String userID = mgr.getCurrentUserID();
		String prizeCond = notice.optString("prizeCond");
		String sig = hashCrossPromoParams(String.format("%s-%s-%s-%s", appID, noticeID, userID, prizeCond));
		
		// The pending list holds comma-separated noticeID-userID pairs. Example: 12-345 plus
		// notice 13 becomes 12-345,13-345.
		String pendingTask = mgr.getNSDefaultValue("kCrossPromoTask");
		if(pendingTask==null || pendingTask.length()==0) {
			pendingTask = noticeID + "-" + userID;
		} else {
			pendingTask = pendingTask + "," + noticeID + "-" + userID;
		}
		mgr.setNSDefaultValue("kCrossPromoTask", pendingTask);
		
		// The receiving app checks sig with the same hash over appID, noticeID, userID and
		// prizeCond, as checkCrossPromoCondition does.
		Bundle bundle = new Bundle();
		bundle.putString("type", "crossPromo");
		bundle.putString("appID", appID);
		bundle.putString("noticeID", noticeID);
		bundle.putString("userID", userID);
		bundle.putString("sig", sig);
		bundle.putString("prizeCond", prizeCond);
		
		openApp(urlScheme, bundle);
	}
	
	public void startAPP(String appPackageName, Bundle bundle){
		// Any exception, including the one raised when the package has no launch intent, ends in
		// the not-installed toast.
		try {
			Intent intent = mainActivity.getPackageManager()
					.getLaunchIntentForPackage(appPackageName);
			intent.putExtras(bundle);
			mainActivity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mainActivity, "not installed.", Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Looks up the package's first launcher activity and starts it by explicit component with the
	 * bundle as extras. When the package or the activity is not found, it shows nothing.
	 */
	private void openApp(String packageName, Bundle bundle) {

		PackageManager pm = mainActivity.getPackageManager();
		PackageInfo pi = null;

		try {
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		if (pi != null) {
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
			ResolveInfo ri = apps.isEmpty() ? null : apps.get(0);
			if (ri != null) {
				String className = ri.activityInfo.name;

				Intent intent = new Intent(Intent.ACTION_MAIN);

				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);

				intent.setComponent(cn);
				intent.putExtras(bundle);
				mainActivity.startActivity(intent);
			}
		}
	}
	
	/**
	 * Grants each pending install prize whose target app is now installed and rewrites the pending
	 * list with the IDs still waiting.
	 */
	public void checkInstallTaskPrize()
	{
		//array of noticeid, comma seperated
		String prizeList = mgr.getNSDefaultValue("pendingInstallPrize");
		if(prizeList==null || prizeList.length()==0)
			return;
		
		// Each ID keys a stored notice at prizeNotice-<id>. IDs that are 0, or whose notice is
		// missing or unparsable, are dropped from the rewritten list.
		String[] arr = prizeList.split(",");
		prizeList = null;
		for(int i=0; i<arr.length; i++) {
			String idStr = arr[i];
			int noticeID = Integer.parseInt(idStr);
			String noticeKey = "prizeNotice-" + idStr;
			String noticeInfoStr = mgr.getNSDefaultValue(noticeKey);
			if(noticeID==0 || noticeInfoStr==null || noticeInfoStr.length()==0)
				continue;
			JSONObject noticeInfo = null;
			try {
				noticeInfo = new JSONObject(noticeInfoStr);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			if(noticeInfo==null)
				continue;
			
			String urlScheme = noticeInfo.optString("urlScheme");
			if(urlScheme==null || urlScheme.length()==0)
				continue;
			
			if(mgr.checkAppIsInstalled(mainActivity, urlScheme)) {
				sendNoticePrize(noticeInfo);
				mgr.setNSDefaultValue(noticeKey, null);
			} else {
				if(prizeList==null)
					prizeList = idStr;
				else
					prizeList = prizeList + "," + idStr;
			}
		}
		// Example: pending 5,7 with only app 5 installed leaves 7. When nothing is left, the null
		// value clears the key.
		mgr.setNSDefaultValue("pendingInstallPrize", prizeList);
	}
	
	/**
	 * Keeps the list of conditions under kCrossPromoCond. A new condition is added when a verified
	 * crossPromoPrizeNotice arrived from another app. Each condition already met is reported to
	 * the server, and invalid ones are dropped.
	 */
	public void checkCrossPromoCondition()
	{
		String crossPromo = mgr.getNSDefaultValue("kCrossPromoCond");
		JSONArray condList = new JSONArray();
		if(crossPromo!=null && crossPromo.length()>0) {
			try {
				condList = new JSONArray(crossPromo);
			}catch(JSONException e) {
				e.printStackTrace();
				condList = new JSONArray(); //error
			}
		}
		
		boolean modified = false;
		//check user is from cross promo install
		String noticeStr = mgr.getNSDefaultValue("crossPromoPrizeNotice");
		String sig = mgr.getNSDefaultValue("crossPromoSig");
		// The signature is recomputed in the same form startCrossPromoTask builds, and both
		// incoming keys are cleared only when it matches.
		if(noticeStr!=null && sig!=null) {
			JSONObject noticeObj = null;
			try {
				noticeObj = new JSONObject(noticeStr);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			if(noticeObj!=null) {
				String appID = noticeObj.optString("appID");
				String noticeID = noticeObj.optString("noticeID");
				String userID = noticeObj.optString("userID");
				String prizeCond = noticeObj.optString("prizeCond");
				String _sig = hashCrossPromoParams(String.format("%s-%s-%s-%s", appID, noticeID, userID, prizeCond));
				if(sig.equals(_sig)) {
					condList.put(noticeObj);
					mgr.setNSDefaultValue("crossPromoPrizeNotice", null);
					mgr.setNSDefaultValue("crossPromoSig", null);
					modified = true;
				}
			}
		}
		
		
		if(condList.length()>0) {
			JSONArray arr2 = new JSONArray();
			for(int i=0; i<condList.length(); i++){
				JSONObject obj = condList.optJSONObject(i);
				String prizeCond = obj.optString("prizeCond");
				if(prizeCond==null || prizeCond.length()==0) {
					//invalid condition, remove it.
					modified = true;
					continue;
				}
				
				// prizeCond has the form type:count, where type is level or a numeric resource
				// type. Example: level:10.
				String[] arr = prizeCond.split(":");
				if(arr.length<2) {
					//invalid condition, remove it.
					modified = true;
					continue;
				}
				
				// A parse failure leaves type or count at 0, so the check below drops the
				// condition.
				int type = 0;
				int count= 0;
				String condType = arr[0];
				try{
					if(condType.equals("level")) {
						type = SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL;
					} else {
						type = Integer.parseInt(arr[0]);
					}
					count = Integer.parseInt(arr[1]);
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				// Conditions are met only when the resource is strictly greater than count.
				// Example: level:10 is reported at level 11, not at level 10. Met conditions stay
				// in the list until the server confirms them.
				if(type<=0 || count<=0) {
					//invalid condition, remove it.
					modified = true;
					continue;
				}
				
				//check if condition is met, if so, update status,
				if(mgr.getGameDataListener().getGameResource(type)>count) {
					//update status to server
					updateCrossPromoTaskStatus(obj);
				}
				//still need to wait for updateCrossPromoTaskStatus
				//so we don't remove condition info now.
				arr2.put(obj);
			}
			
			condList = arr2;
		}
		
		// Defaults are written only when a condition was added or dropped; an empty list removes
		// the key.
		if(modified) {
			if(condList.length()==0) {
				mgr.setNSDefaultValue("kCrossPromoCond", null);
			} else {
				mgr.setNSDefaultValue("kCrossPromoCond", condList.toString());
			}
		}
	}
	
	/**
	 * Posts a create action to prizeTask.php, signed over appID, noticeID, userID and the current
	 * time. A response with status 1 removes the condition through finishCrossPromoCond; failures
	 * are only printed.
	 */
	public void updateCrossPromoTaskStatus(final JSONObject taskInfo)
	{
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		String time = "" + mgr.getCurrentTime();
		String appID = taskInfo.optString("appID");
		String noticeID = taskInfo.optString("noticeID");
		String userID = taskInfo.optString("userID");
		String sig = hashCrossPromoParams(String.format("%s-%s-%s-%s", appID, noticeID, userID, time));
		
		params.put("appID", appID);
		params.put("noticeID", noticeID);
		params.put("userID", userID);
		params.put("action", "create");
		params.put("time", time);
		params.put("sig", sig);
		
		String root = mgr.getSystemInfoValue("kTopgameServiceRoot");
		String link = root + "prizeTask.php";
		
		SNSHttpHelper.post(link, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				mgr.logErrorInfo(content);
				if(content==null || content.length()==0)
					return;
				try{
					JSONObject obj = new JSONObject(content);
					if(obj.optInt("status") == 1){
						//delete from kCrossPromoCond
						finishCrossPromoCond(taskInfo);
					}
				}catch(JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				error.printStackTrace();
			}
		});
	}
	
	/**
	 * Rewrites kCrossPromoCond without the entries whose noticeID, read with optInt, equals the
	 * task's. An emptied list clears the key.
	 */
	public void finishCrossPromoCond(JSONObject taskInfo)
	{
		String crossPromo = mgr.getNSDefaultValue("kCrossPromoCond");
		if(crossPromo==null || crossPromo.length()==0)
			return;
		JSONArray condList = new JSONArray();
		try {
			condList = new JSONArray(crossPromo);
		}catch(JSONException e) {
			e.printStackTrace();
			condList = new JSONArray(); //error
		}
		JSONArray arr = new JSONArray();
		for(int i=0; i<condList.length(); i++){
			JSONObject obj = condList.optJSONObject(i);
			
			int noticeId = obj.optInt("noticeID");
			int noticeId2 = taskInfo.optInt("noticeID");
			if(noticeId!=noticeId2)
				arr.put(obj);
		}
		condList = arr;
		String condListStr = null;
		if(condList.length()>0)
			condListStr = condList.toString();
		mgr.setNSDefaultValue("kCrossPromoCond", condListStr);
	}
	
	/**
	 * Sends one server check per pending noticeID-userID task; each confirmed task is finished
	 * asynchronously.
	 */
	public void checkCrossPromoTaskPrize()
	{
		String crossPromo = mgr.getNSDefaultValue("kCrossPromoTask");
		if(crossPromo==null || crossPromo.length()==0)
			return;
		String[] arr = crossPromo.split(",");
		for(int i=0; i<arr.length; i++) {
			checkCrossPromoTaskStatus(arr[i]);
		}
	}
	
	public void checkCrossPromoTaskStatus(final String taskID)
	{
		// Only the first two dash-separated parts are used as notice ID and user ID.
		String[] arr = taskID.split("-");
		if(arr.length<2) //invalid taskID info
			return;
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		String appID = mgr.getSystemInfoValue("kFlurryCallbackAppID");
		String noticeID = arr[0];
		String userID = arr[1];
		String time = "" + mgr.getCurrentTime();
		String sig = hashCrossPromoParams(String.format("%s-%s-%s-%s", appID, noticeID, userID, time));
		
		params.put("appID", appID);
		params.put("noticeID", noticeID);
		params.put("userID", userID);
		params.put("action", "check");
		params.put("time", time);
		params.put("sig", sig);
		
		String root = mgr.getSystemInfoValue("kTopgameServiceRoot");
		String link = root + "prizeTask.php";
		
		SNSHttpHelper.post(link, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				mgr.logErrorInfo(content);
				if(content==null || content.length()==0)
					return;
				try{
					JSONObject obj = new JSONObject(content);
					if(obj.optInt("status") == 1){
						//get prize, delete task
						finishCrossPromoTask(taskID);
					}
				}catch(JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				error.printStackTrace();
			}
		});
	}
	
	/**
	 * Grants the stored prize for the task's notice, deletes that notice, and removes the exact
	 * task ID from kCrossPromoTask. A missing or unparsable notice returns early and leaves the
	 * task pending.
	 */
	public void finishCrossPromoTask(String taskID)
	{
		String[] arr = taskID.split("-");
		if(arr.length<2) //invalid taskID info
			return;
		String noticeID = arr[0];
		String userID = arr[1];
		String noticeKey = "prizeNotice-" + noticeID;
		String noticeInfoStr = mgr.getNSDefaultValue(noticeKey);
		if(noticeInfoStr==null)
			return;
		JSONObject obj = null;
		try{
			obj = new JSONObject(noticeInfoStr);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		if(obj==null)
			return;
		sendNoticePrize(obj);
		mgr.setNSDefaultValue(noticeKey, null);
		
		String pendingTask = mgr.getNSDefaultValue("kCrossPromoTask");
		if(pendingTask==null || pendingTask.length()==0)
			return;
		
		String[] arr1 = pendingTask.split(",");
		pendingTask = null;
		for(int i=0; i<arr1.length; i++) {
			// Rebuilds the comma list without the finished task; when nothing remains, the key is
			// cleared.
			if(!arr1[i].equals(taskID)) {
				if(pendingTask==null)
					pendingTask = arr1[i];
				else
					pendingTask = pendingTask + "," + arr1[i];
			}
		}
		mgr.setNSDefaultValue("kCrossPromoTask", pendingTask);
	}
	
	/**
	 * Builds the gmPrize payload with coin, leaf, items and hint, then shows it. A message shorter
	 * than 3 characters is replaced by the default install-task text.
	 */
	public void sendNoticePrize(JSONObject noticeInfo)
	{
		//send prize
		if(noticeInfo!=null) {
			int prizeCoin = noticeInfo.optInt("prizeGold");
			int prizeLeaf = noticeInfo.optInt("prizeLeaf");
			String prizeItem = noticeInfo.optString("prizeItem");
			if(prizeItem==null)prizeItem = "";
			String prizeMesg = noticeInfo.optString("prizeMesg");
			if(prizeMesg==null || prizeMesg.length()<3)
				prizeMesg = "Great! You finished an install task and just received the bonus.";
			
			JSONObject giftInfoObj = new JSONObject();
			try {
				giftInfoObj.put("coin", prizeCoin);
				giftInfoObj.put("leaf", prizeLeaf);
				giftInfoObj.put("items", prizeItem);
				giftInfoObj.put("hint", prizeMesg);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			
			mgr.setConfigValue("gmPrize", giftInfoObj);
			mgr.showInGameNotice();
		}
	}
	
	/**
	 * Reports an item purchase with level, cost and device details to statItem.php on the game
	 * server. udid is sent empty and the OS fields as 0. The response is only logged.
	 */
	public void sendBuyItemReportOperation(String itemID, String itemType, int cost, int costType) {

		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();

		RequestParams params = new RequestParams();
		String hmac = mgr.getLocalMacAddress();
		String userID = mgr.getCurrentUserID();
		String udid = "";
		SNSGameDataListener data = mgr.getGameDataListener();
		int level = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL);
		String server = mgr.getGameServerURL();
		String osType = "0";
		String osVer = "0";
		String ver = mgr.getPackageVersion();
		String subID = mgr.getSubAppID();
		String appID = mgr.getKTopStatAppID();
		
		params.put("appID", appID);
		params.put("itemID", itemID);
		params.put("itemType", itemType);
		params.put("userID", userID);
		params.put("level", "" + level);
		params.put("cost", "" + cost);
		params.put("costType", "" + costType);
		params.put("udid", udid);
		params.put("hmac", hmac);
		params.put("country", mgr.getUserCountryCode());
		params.put("devModel", SNSMiscUtil.getDeviceModel());
		params.put("clientVer", ver);
		params.put("osType", osType);
		params.put("osVer", osVer);
		params.put("subID", subID);
		
		SNSHttpHelper.post(server + "statItem.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				mgr.logErrorInfo(content);
			}
		});
	}
	
	
}
