/*
 * Bridges the Android side of a Cocos2d-x slots game to its native library and to platform
 * services: it implements the game-data, application, Facebook and item-loading listener
 * interfaces and registers itself with the config manager, server helper and item-load request in
 * setSlotsCasino or initSession, one of which must run before the rest is used. loadConfigFiles
 * fills cached JSON tables (IAP items, coupons, remote machines) and pushes tasks and bonus rates
 * to native code. loadSaveData verifies and unwraps the hashed save file but holds the game part
 * until onGameSceneLoaded passes it to setGameData, while exportToString and saveToLocalFile write
 * the same data/extInfo wrapper back. The extraInfo object is state shared by coupons, daily
 * bonus, unlock tickets and payment totals, and it is saved with the game. Purchases are routed
 * per billing platform, and reward, VIP and race features post DES-encrypted, Base64 JSON to a
 * server and hand decoded replies to native methods on the GL thread.
 */
package com.evsara.apphelperbase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.AsyncFileLoader;
import com.evsara.snsutils.Base64;
import com.evsara.snsutils.Base64DecoderException;
import com.evsara.snsutils.CSVReader;
import com.evsara.snsutils.DESUtil;
import com.evsara.snsutils.MD5Util;
import com.evsara.snsutils.PlistHandler;
import com.evsara.snsutils.SNSAmazonPurchasingObserver;
import com.evsara.snsutils.SNSApplicationListener;
import com.evsara.snsutils.SNSBindMailHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFBFriendListListener;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSFacebookListener;
import com.evsara.snsutils.SNSFileUtil;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSHttpHelper;
import com.evsara.snsutils.SNSJNIHelper;
import com.evsara.snsutils.SNSLoadItemsRequest;
import com.evsara.snsutils.SNSPromotionViewController;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.SNSServerStatusRequest;
import com.evsara.snsutils.SNSStatsHelper;
import com.evsara.snsutils.SNSVoiChannelHelper;
import com.evsara.snsutils.ZLibUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Subclasses must supply getGoogleLicenseKey, the only abstract method declared here; many
 * listener methods further down are empty or return fixed defaults such as null, 0 or false, so a
 * subclass overrides them where a feature needs real behaviour.
 */
public abstract class SNSGameHelperBase implements
		SNSGameDataListener,
		SNSApplicationListener,
		SNSFacebookListener,
		SNSLoadItemsRequest.SNSLoadItemsListener {
	
	/**
	 * Resource type codes returned by getIAPItemType for booster, collection and key items; coins
	 * and gems are mapped to 1 and 2 there without named constants.
	 */
	public static final int RESOURCE_TYPE_BOOSTER_X3 = 101;
	public static final int RESOURCE_TYPE_BOOSTER_X5 = 102;
	public static final int RESOURCE_TYPE_BOOSTER_X10 = 103;
	public static final int RESOURCE_TYPE_COLLECTION_ITEM = 104;
	public static final int RESOURCE_TYPE_MACHINE_KEY = 105;
	/**
	 * Static flag that showGameCenter clears when its restart dialog is shown; nothing in this
	 * class sets it to true.
	 */
	public static boolean loadedSlotsCasino = false;
	/**
	 * Splash activity set by initSession; startGameScene and getServerKey dereference it, so they
	 * need initSession to have run first.
	 */
	protected SplashActivity loadingActivity = null;
	
	/**
	 * Game activity set by setSlotsCasino; runOnUIThread and the many direct runOnUiThread calls
	 * go through it, so those paths need setSlotsCasino to have run first.
	 */
	protected SlotsCasinoBase slotsCasino = null;
	
	/**
	 * Extra key/value data saved alongside the native game data under the extInfo key: coupon
	 * versions, totalPay, the daily bonus date, unlock tickets and iapList transaction records.
	 * loadSaveData replaces it with the saved copy.
	 */
	protected JSONObject extraInfo = null;
	/**
	 * IAP item records looked up by item ID; loadIapItemList only fills it while it is null, so
	 * once loaded it is not reloaded for the life of this object.
	 */
	protected JSONObject iapItemList = null;
	/**
	 * Coupon records keyed by coupon ID; stays null until a downloaded coupon file parses, and the
	 * coupon getters return null while it is null.
	 */
	protected JSONObject couponsList = null;
	/**
	 * Remote machine records keyed by machine ID, merged in by loadRemoteFiles and read by
	 * isRemoteMachineFileLoaded to decide whether a machine's download is present.
	 */
	protected JSONObject m_remoteMachines = null;
	protected String curItemID = null;
	int clickOfferButtonCount = 0;
	
	/**
	 * Native methods bound through JNI to the game library; the server-response handlers in this
	 * class pass decoded data into them, mostly from runnables posted with runOnGLThread.
	 */
	public native void setIapCollectNumberNative(String data);
	
	public native void setIapPercentNative(String itemid,float percent);
	public native void setBuyCardListNative(int reward, String mid, int t);
	public native void setChrCollectionNumNative(double num);
	public native void setRankListNative(String name, int reward);
	public native void initGameDataNative();
	private native int addGameResourceNative(int type, int count);
	private native int getGameResourceNative(int type);
	public native String getSessionStatNative();
	public native String getStatExportDataNative();
	private native void onDestroyNative();
	public native int getNewPlayChargeCountNative();
	public native void onJoinVoiChannelNative(boolean success);
	
	private native void postNotificationTo2dxNative(String notify);
	private native void purchaseSucceedNative(String itemid);
	private native void setGoldsAmount();
	public native void pauseGame(boolean pause);
	public native void severToSetMissionByTag(int tag, int endTime);
	public native void onFacebookPublishFeedSuccessNative(boolean ret);
	public native void fileLoadingPercentNative(String filename,int per);
	public native String RACEgetBetNative();
	public native void RACEgenPrizeInfoNative(int rank, double prize);
	public native void RACEreArrPrizeInfoNative();
	public native void RACEgenPlayerNameNative(String fid, String name);
	public native void RACEsetJoinStartNative2(int state,int overtime,int mnum,double pools);
	public native void RACEsetSelfIndexNative(int index,int rank);
	public native void RACEsetJoinStartNative(int state,int overtime,int mnum,double pools,int stage1,int stage2);
	public native void RACEsetInRaceGameStateNative(int state);
	public native void RACEgenOtherPlayerNative(double score, int mrank, String fbid,String fbicon, String pname,int userid);
	public native void RACEgenPlayerTop3InfosNative(double score, int mrank, String fbid, String fbicon, String pname,int userid);
	public native void RACEclearPlayerTop3InfosNative();
	public native void VIPsetVipFromSeverGetInfoNative(String name, int gender, String email, String country);
	public native void RACEclearPrizeInfosNative();
	public native void RACEclearOtherPlayersNative();
	public native void RACEgenRoomInfosNative(String infos);
	public native void RACEsetJoinStateByTypeNative(int stype, String flag);
	public native String RACEgetPrizeByRankNative(int rank);
	public native double RACEgetPrizeByRank_douNative(int rank);
	public native String RACEgetPlayerNameByFbidNative(String fid,String dname);
	public native void RACEsetRoomInfoBigNumberNative(double score);
	public native boolean isInRaceRoomNative();
	public native void initChristmasDayMachineNative(int x1,double x2,double x3,double x4); 
	public native void setFacebookUserInfoNative(String info);
	
	/**
	 * Cached config manager, null until setSlotsCasino or initSession runs; many helpers below
	 * dereference it without a null check.
	 */
	protected SNSConfigManager mgr2 = null;
	/**
	 * Creating empty extraInfo and remote-machine objects up front lets the extra-info getters and
	 * the remote-file checks work before any file has been loaded.
	 */
	public SNSGameHelperBase() {
		super();
		this.extraInfo = new JSONObject();
		this.m_remoteMachines = new JSONObject();
	}
	
	/**
	 * Game-data string read by loadSaveData and held here until onGameSceneLoaded applies it; null
	 * when nothing is pending.
	 */
	private String loadedGameData = null;
	@Override
	public abstract String getGoogleLicenseKey();
	private HandlerThread pendingThread = null;
	/**
	 * Stores the game activity and registers this object on four singletons: server delegate,
	 * game-data listener, Facebook listener and item-load listener. Calling it again only repeats
	 * the registration.
	 */
	public void setSlotsCasino(SlotsCasinoBase slotsCasino) {
		this.slotsCasino = slotsCasino;
		mgr2 = SNSConfigManager.getConfigManager();
		SNSServerHelper.getHelper().setAppDelegate(this);
		SNSConfigManager.getConfigManager().setGameDataListener(this);
		SNSConfigManager.getConfigManager().registerSNSFacebookListener(this);
		SNSLoadItemsRequest.getSNSLoadItemsRequest().setSNSLoadItemsListener(this);
	}
	/**
	 * Same registration as setSlotsCasino but stores the splash activity instead, so slotsCasino
	 * is still null after this call alone and any UI-thread helper would need setSlotsCasino as
	 * well.
	 */
	public void initSession(SplashActivity act){
		this.loadingActivity=act;
		mgr2 = SNSConfigManager.getConfigManager();
		SNSServerHelper.getHelper().setAppDelegate(this);
		SNSConfigManager.getConfigManager().setGameDataListener(this);
		SNSConfigManager.getConfigManager().registerSNSFacebookListener(this);
		SNSLoadItemsRequest.getSNSLoadItemsRequest().setSNSLoadItemsListener(this);
	}
	
	/**
	 * Fills iapItemList once: for one app name on Google or Amazon it first tries the downloaded
	 * item_iapitemlist_new JSON array; in every other case, or when that file is missing,
	 * unreadable or not valid JSON, it reads a bundled raw CSV chosen by billing platform.
	 */
	private void loadIapItemList() {
		if (this.iapItemList == null) {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			// The downloaded list is only considered when the app_name resource equals this fixed
			// string; any other app goes straight to the bundled CSV.
			if(mgr.getResourceString("app_name", null).equals("\u5a09\u677f\ufffd\ufffd\u7459\ufffd\u701b\ufffd\u59d7\ufffd")){
				String iapItemFilePath = mgr.getConfigPath()+"/item_iapitemlist_new";
				if (new File(iapItemFilePath).exists()&&(SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_GOOGLE||SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_AMAZON)){
					// A null result from readHashedSaveData skips the downloaded list and falls
					// through to the bundled CSV below.
					String text = mgr.readHashedSaveData(iapItemFilePath);
					if (text!=null){
						try {
							JSONArray array=new JSONArray(text);
							this.iapItemList=new JSONObject();
							for(int i=0;i<array.length();i++){
								JSONObject item=array.optJSONObject(i);
								// Downloaded quantities are multiplied by 100, so a Quantity of 5
								// becomes 500; a missing field reads as 0 and stays 0. The bundled
								// CSV values are used as read.
								item.put("Quantity", item.optInt("Quantity")*100);
								item.put("BaseQuantity", item.optInt("BaseQuantity")*100);
								this.iapItemList.putOpt(item.optString("ID"), item);
							}
							// Returning here skips setGoldsAmount, which this method only calls
							// after the bundled CSV branch.
							return;
						}catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			int resID = mgr.getResourceID("iapitemlist", "raw");
			// MAXIS and MOL share the maxis CSV; PARBATTHAI picks its list by operator; every
			// other platform keeps the default iapitemlist resource.
			if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MAXIS ||
					SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MOL ) {
				resID = mgr.getResourceID("iapitemlist_maxis", "raw");
			}else if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATTHAI) {
				// getThaiPlatformType asks the Thai billing plugin for its operator; operator 1
				// selects the thaitdp list and any other value the thaiais list.
				int type = getThaiPlatformType();
				switch (type) {
				case 1:
					resID = mgr.getResourceID("iapitemlist_thaitdp", "raw");
					break;

				default:
					resID = mgr.getResourceID("iapitemlist_thaiais", "raw");
					break;
				}
			}
			InputStream in = mgr.getContext().getResources().openRawResource(resID);
			try {
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				// The bundled CSV is turned into a JSONObject of item records, which the getters
				// below look up by item ID.
				this.iapItemList = CSVReader.readCSVFileIntoDictionary(reader, ',');
				mgr.logErrorInfo("fileHash:"+iapItemList.toString());
				reader.close();
				in.close();
			} catch (Exception e) {
				// ignore it
			}
			// If reading or parsing threw before the assignment, iapItemList is still null and the
			// method returns without telling native code.
			if (this.iapItemList==null){
				return;
			}
			// Native notification made only after a bundled CSV list has loaded.
			setGoldsAmount();
			
		}
	}
	/**
	 * Reads the downloaded coupon array and rebuilds couponsList keyed by each coupon's ID; when
	 * the file is missing or not a JSON array, the previous couponsList is kept unchanged.
	 */
	private void loadCouponsList() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath()+"/item_coupons_new";
		String text = mgr.readHashedSaveData(remoteFilePath);
		if (text!=null){
			JSONArray array=null;
			try {
				array = new JSONArray(text);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (array!=null){
				this.couponsList=new JSONObject();
				for(int i=0;i<array.length();i++){
					JSONObject obj;
					try {
						obj = array.getJSONObject(i);
						// Entries that fail to read are skipped, and a later entry with the same
						// ID replaces an earlier one.
						this.couponsList.putOpt(obj.optString("ID"), obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Reads the downloaded task list and, for each task that matches this sub-app and is inside
	 * its active window, sends its numeric ID and end time in epoch seconds to native code through
	 * severToSetMissionByTag.
	 */
	private void loadTaskList() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath()+"/item_tasklist_new";
		String text = mgr.readHashedSaveData(remoteFilePath);
		if(text!=null){
		InputStream in;
		try {
			in = new ByteArrayInputStream(text.getBytes("UTF-8"));
		
			if( in == null )
				return;
			// The sub-app ID must be numeric; a parse failure jumps to the catch below and no
			// tasks are pushed at all.
			int subAppID = Integer.parseInt(mgr.getSubAppID());
			JSONArray taskArray = new JSONArray(text);
			for(int i=0; i<taskArray.length(); i++){
				JSONObject taskobj = taskArray.optJSONObject(i);
				String taskID = taskobj.optString("ID");
				String endTime = taskobj.optString("endTime");
				String startTime = taskobj.optString("startTime");
				String subID = taskobj.optString("subID");
				String periodType = taskobj.optString("periodType");
				// durationHour must be a numeric string; an empty or missing value throws and the
				// catch ends the loop, so the remaining tasks are not pushed.
				int durationHour = Integer.parseInt(taskobj.optString("durationHour"));
				if(!isSubApp(subAppID, subID))
					continue;
				// Both dates are yyyy-MM-dd in the device's default time zone, converted to epoch
				// seconds for comparison with mgr.getCurrentTime().
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date dt = format.parse(endTime);
				long etime = 0;
				if(dt!=null)
					etime = dt.getTime()/1000;
				dt = format.parse(startTime);
				long stime = 0;
				if(dt!=null)
					stime = dt.getTime()/1000;
				long now = mgr.getCurrentTime();
			
				// Only tasks strictly after their start and before their end are kept; a task
				// whose start second equals now is skipped.
				if(now <= stime || now >= etime)
					continue;
				// Weekly tasks repeat every 7 days from start. Example: now is 10 days after start
				// S, so gap is 864000/604800 = 1 and the period begins at S+604800; with
				// durationHour 0 it ends at S+1209600 and is kept, but with durationHour 24 it
				// ends at S+691200, before now, and is skipped.
				if(periodType!=null&&periodType.equals("week")){
					long gap = (now-stime)/(3600*24*7);
					etime = (3600*24)*gap*7+stime;
					if(durationHour>0)
						etime +=durationHour*3600;
					else
						etime += (3600*24*7);
					if(now>etime){
						continue;
					}
				}
				// Monthly tasks use fixed 30-day periods. Example: 45 days after start gives gap
				// 1, a period starting at S+30 days and, with no durationHour, an end at S+60
				// days.
				if(periodType!=null&&periodType.equals("month")){
					long gap = (now-stime)/(3600*24*30);
					etime = (3600*24)*gap*30+stime;
					if(durationHour>0)
						etime +=durationHour*3600;
					else
						etime += (3600*24*30);
					if(now>etime){
						continue;
					}
				}
				
				// The task ID must be numeric, and the end time is narrowed to int seconds for the
				// native call.
				this.severToSetMissionByTag(Integer.parseInt(taskID), (int)etime);
			}
			mgr.logErrorInfo("loadTaskList run");
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	}
	/**
	 * An empty, null or "all" list matches every sub-app; otherwise the comma-separated IDs are
	 * compared numerically, so subAppID 7 matches "3,7" but not "3,70".
	 */
	private boolean isSubApp(int subAppID, String subAppString) {
		boolean isListed = false;
		if(subAppString != null && subAppString.length()!=0&&!subAppString.equals("all")){
			String[] subIDs = subAppString.split(",");
			
			for(String sid :subIDs){
				// Each listed ID must parse as an int; a space as in "3, 7" throws, and the catch
				// in loadTaskList then drops all remaining tasks.
				if(Integer.parseInt(sid)==subAppID){
					isListed = true;
					break;
				}
			}

		}else{
			isListed = true;
		}
		return isListed;
	}
	
	/**
	 * Reads the downloaded object holding an item_remotefiles array and merges each record into
	 * m_remoteMachines by ID. The map is never cleared, so records from earlier loads stay when
	 * their IDs vanish from a newer file, while repeated IDs are replaced.
	 */
	private void loadRemoteFiles() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath()+"/item_remotefiles";
		String text = mgr.readHashedSaveData(remoteFilePath);
		if (text!=null){
			InputStream in;
			try {
				in = new ByteArrayInputStream(text.getBytes("UTF-8"));
				if( in == null )
					return;
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				JSONObject tmp = new JSONObject(text);
				JSONArray machinesArray = tmp.optJSONArray("item_remotefiles");
				// A missing item_remotefiles array throws on this line; the catch below logs it
				// and the records merged so far stay.
				for(int i =0;i<machinesArray.length();i++){
					JSONObject obj = machinesArray.optJSONObject(i);
					
					this.m_remoteMachines.putOpt(obj.optString("ID"), obj);
				}
				mgr.logErrorInfo("loadRemoteFiles run");
				reader.close();
				in.close();
				return;
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		
		
		}
	}
	
	@Override
	public JSONObject getIAPItems() {
		return this.iapItemList;
	}

	/**
	 * Unlike the other item getters this one does not trigger a load, so it returns null until
	 * loadIapItemList has run; the order follows JSONObject key iteration, which is not sorted.
	 */
	@Override
	public ArrayList<String> getIAPItemIDList() {
		if (this.iapItemList==null){
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for(Iterator iterator = this.iapItemList.keys();iterator.hasNext();){
            String key = (String)iterator.next();
            list.add(key);
        }
		return list;
	}

	/**
	 * Loads the list on first use, then returns the record's ItemName field, or "" when the record
	 * has no such field.
	 */
	@Override
	public String getIAPItemName(String ID) {
		if (this.iapItemList==null){
			loadIapItemList();
		}
		JSONObject rec = this.iapItemList.optJSONObject(ID);
		return rec.optString("ItemName");
		
	}

	/**
	 * Maps a store item name to a resource type, for example "super booster" to 102; any name not
	 * listed, including different capitalisation, maps to 0.
	 */
	@Override
	public int getIAPItemType(String name) {
		return name.equals("coin") ? 1 :
					name.equals("gem") ? 2 :
						name.equals("booster") ? RESOURCE_TYPE_BOOSTER_X3 :
						name.equals("super booster") ? RESOURCE_TYPE_BOOSTER_X5 :
						name.equals("ultimate booster") ? RESOURCE_TYPE_BOOSTER_X10 :
						name.equals("collection item") ? RESOURCE_TYPE_COLLECTION_ITEM : 
						name.equals("slot machine key") ? RESOURCE_TYPE_MACHINE_KEY :0;
					
	}

	@Override
	public int getIAPCoinCount(int moneyId) {
		return 0;
	}

	@Override
	public int getIAPLeafCount(int moneyId) {
		return 0;
	}
	
	/**
	 * Returns BaseQuantity for an item, loading the list first if needed; values from the
	 * downloaded list are already multiplied by 100.
	 */
	public int getIAPBaseQuantity(String itemId) {
		if (this.iapItemList==null){
			loadIapItemList();
		}
		JSONObject rec = this .iapItemList.optJSONObject(itemId);				
		return rec.optInt("BaseQuantity");
	}
	
	/**
	 * Free coins go straight to the native resource store under the coin resource type.
	 */
	@Override
	public void onAddFreeCoins(int coins) {
		this.addGameResource(GAME_RESOURCE_TYPE_COIN, coins);
	}

	/**
	 * Posts the purchase result to the GL thread, where the other native calls in this class run,
	 * capturing the arguments as finals for the runnable.
	 */
	@Override
	public void onBuyIAPItem(final String itemID, final int amount, final String tid) {
		
		this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onBuyIAPItemNative(itemID, amount, tid);
			}
		});
	}
	
	/**
	 * Only the transaction ID reaches native code; itemID and amount are not passed on, so a
	 * subclass that needs them can override this method.
	 */
	public void onBuyIAPItemNative(String itemID, int amount, String tid) {
		callLuaPurchaseCallbackNative(tid);
	}
	public native void callLuaPurchaseCallbackNative(String tid);

	@Override
	public int getNewPlayChargeCount() {
		return this.getNewPlayChargeCountNative();
	}
	
	/**
	 * Returns null for a null ID or before any coupon file has loaded, and otherwise the stored
	 * record or null if the ID is unknown.
	 */
	public JSONObject getCouponInfo(String couponID) {
		if (couponID==null||this.couponsList==null)
			return null;
		return this.couponsList.optJSONObject(couponID);
	}
	
	/**
	 * Builds a JSON string of the form {"couponsObj":[...]} holding every coupon that passes
	 * isCouponValid; it returns null when no coupon list is loaded and an empty array when none
	 * passes.
	 */
	public String getValidCouponList() {
		if (this.couponsList==null)
			return null;
		JSONObject m_couponsObj = new JSONObject();
		JSONArray m_couponsList = new JSONArray();
		JSONArray namearr = this.couponsList.names();
		for (int i = 0; i < namearr.length(); i++) {
			String key = null;
			try {
				key = namearr.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject obj = this.couponsList.optJSONObject(key);
			if (isCouponValid(obj)) {
				m_couponsList.put(obj);
			}
		}
		try {
			m_couponsObj.putOpt("couponsObj", m_couponsList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return m_couponsObj.toString();
	}
	
	/**
	 * A coupon is valid only when the player's total payment is in its money range, the current
	 * time lies inside its date window, and this coupon version has not been recorded in
	 * extraInfo.
	 */
	private boolean isCouponValid(JSONObject coupon) {
		int maxMoney = Integer.parseInt(coupon.optString("maxMoney"));
		int minMoney = Integer.parseInt(coupon.optString("minMoney"));
		int userMoney = this.getTotalPayment();
		// minMoney and maxMoney must be numeric and are scaled by 100: with "5" and "50", totals
		// from 500 to 5000 inclusive pass. DEBUG_MODE skips this check entirely.
		if (!SNSConfigManager.DEBUG_MODE && (userMoney < minMoney*100 || userMoney > maxMoney*100)) {
			return false;
		}
		String stDate = coupon.optString("dateStart");
		String edDate = coupon.optString("dateEnd");
		// Start and end are parsed as yyyy-MM-dd HH:mm in local time; a coupon is rejected before
		// its start and after its end minute.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = format.parse(stDate);
			date2 = format.parse(edDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date date = new Date();
		if (stDate!=null && date.compareTo(date1)<0) {
			return false;
		}
		if (edDate!=null && date.compareTo(date2)>0) {
			return false;
		}
		// A coupon counts as used once extInfo holds couponVer-<ID> equal to its ver, so issuing a
		// new ver makes the same coupon ID valid again.
		String ID = coupon.optString("ID");
		String ver = coupon.optString("ver");
		String key = "couponVer-"+ID;
		String oldVer = (String)this.getExtraInfo(key);
		return oldVer==null || !oldVer.equals(ver);
	}

	@Override
	public boolean verifySaveData(String data) {
		return true;
	}
	
	/**
	 * Order matters: the item list loads before setIAPBonusPercent reads it, and task and
	 * remote-file loading only depend on downloaded files. onGoesForground calls this again on
	 * each return to the foreground.
	 */
	@Override
	public void loadConfigFiles() {
		this.loadIapItemList();
		this.loadCouponsList();
		this.loadTaskList();
		this.loadRemoteFiles();
		this.initChristmasDayMachine();
		this.setIAPBonusPercent();
	}
	
	/**
	 * Each path calls setGameData(null) once; only a file that passes the hash check has its game
	 * part kept in loadedGameData for onGameSceneLoaded, and only then is extraInfo replaced.
	 */
	@Override
	public void loadSaveData() {
		this.loadedGameData = null;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String fileName = mgr.getSaveFileName();
		if (!mgr.isUserFileExists(fileName)) {
			this.setGameData(null);
			return;
		}
		try {
			InputStream in = mgr.getContext().openFileInput(fileName);
			String text = SNSFileUtil.readTextFromInputStream(in);
			// A save whose hash does not verify is not parsed at all, so extraInfo keeps whatever
			// it held before this call.
			if (!mgr.verifySaveDataWithHash(text)) {
				mgr.logErrorInfo(fileName+" is corrupt, refuse to read it.");
				this.setGameData(null);
				return;
			}
			String gameData = mgr.stripHashFromSaveData(text);
						
			JSONObject data = new JSONObject(gameData);
			// A save without an extInfo object gets a fresh empty one, so the extra-info setters
			// and getters keep working.
			this.extraInfo = data.optJSONObject("extInfo");
			if ( this.extraInfo == null ) {
				this.extraInfo = new JSONObject();
			}
			String gameStr = data.optString("data");
						
			
			this.loadedGameData = gameStr;	// set game data after game scene is loaded
			this.setGameData(null);
			mgr.logErrorInfo("load game data ok:"+gameData);
		} catch (Exception e) {
			this.setGameData(null);
			mgr.logException(e);
		}
	}
	
	/**
	 * Applies the pending game data once and clears it, so a second call does not reload it; then
	 * refreshes the unlock-ticket icons from extraInfo.
	 */
	public void onGameSceneLoaded() {
		if (this.loadedGameData!=null) {
			this.setGameData(this.loadedGameData);
			this.loadedGameData = null;
		}
		this.updateUnlockTicketStatus();
	}
	@Override
	public void startGameScene(){
		this.loadingActivity.startGameScene();
	}
	
	/**
	 * On Amazon builds a purchasing observer is registered for the game activity before native
	 * code is told the app resumed.
	 */
	public void onStart() {
		if ( SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON ) {
			PurchasingManager.registerObserver(new SNSAmazonPurchasingObserver(this.slotsCasino));
		}
		this.onResumeFromBackgroundNative();
	}

	/**
	 * Session spin statistics are sent from the GL thread because sendSessionSpinStat reads them
	 * from native methods.
	 */
	public void onGoesBackground() {
		SNSServerHelper.getHelper().onApplicationGoesBackground();
		this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				sendSessionSpinStat();
			}
		});
	}

	/**
	 * Reloads config files on each return; the IAP list stays cached, but coupons, tasks, remote
	 * files, the initChristmasDayMachine values and bonus rates are read again.
	 */
	public void onGoesForground() {
		SNSServerHelper.getHelper().onApplicationGoesForground();
		loadConfigFiles();
		this.onResumeFromBackgroundNative();
	}

	public void onResume() {
		if ( SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON ) {
			PurchasingManager.initiateGetUserIdRequest();
		}
		SNSServerHelper.getHelper().onResume();
	}

	public void onPause() {
		SNSServerHelper.getHelper().onPause();
	}

	/**
	 * Returns null for a null key, a missing key or when extraInfo is null; callers cast the
	 * result to the type they stored.
	 */
	@Override
	public Object getExtraInfo(String key) {
		return this.extraInfo!=null && key!=null ? this.extraInfo.opt(key) : null;
	}

	@Override
	public int getExtraInfoInt(String key) {
		return this.extraInfo!=null && key!=null ? this.extraInfo.optInt(key) : 0;
	}
	
	/**
	 * A null key is ignored and a missing extraInfo is created; a JSONException from put, such as
	 * for a non-finite number, is dropped silently, and putting a null value removes the key.
	 */
	@Override
	public void setExtraInfo(String key, Object val) {
		if (key==null)
			return;
		if ( this.extraInfo == null ) {
			this.extraInfo = new JSONObject();
		}
		try {
			this.extraInfo.put(key, val);
		} catch (Exception e) {}
	}

	@Override
	public void setExtraInfoInt(String key, int val) {
		if (key==null)
			return;
		if ( this.extraInfo == null ) {
			this.extraInfo = new JSONObject();
		}
		try {
			this.extraInfo.put(key, val);
		} catch (Exception e) {}
	}

	@Override
	public void addGameResource(int type, int count) {
		addGameResourceNative(type,count);
	}
	
	@Override
	public int getGameResource(int type) {
		return getGameResourceNative(type);
	}

	@Override
	public int recordPurchaseEvents(String ipaId, String price, String tid) {
		return 0;
	}

	@Override
	public void onAddItem(String money, int amount) {
		
	}
	
	/**
	 * Exports the hashed save string and writes it only when non-empty; statistics are then saved
	 * on the UI thread when a game activity is set.
	 */
	@Override
	public void saveGame() {
		this.mgr2.logErrorInfo("save game now");
		final String saveStr= exportToString();
				if (saveStr!=null && saveStr.length()>0 ) {
					saveToLocalFile(saveStr);
					try {
						if (slotsCasino != null) {
							
							slotsCasino.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									SNSStatsHelper.getHelper().saveStats();
								}
							});
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
	}

	/**
	 * True when a non-empty Facebook token is stored, whether or not the session is still valid.
	 */
	public boolean facebookLoginBefore() {
		String token = SNSFacebookHelper.getHelper().getFbToken();
		return token!=null && token.length()>0;
	}
	public void facebookLogin() {
		SNSFacebookHelper.getHelper().login();
	}
	/**
	 * Sends native code a JSON message such as
	 * {"type":"fbLogin","success":"1","uid":...,"name":...,"token":...}; success is the string "1"
	 * or "0", not a boolean.
	 */
	@Override
	public void setFacebookUserInfo(boolean succeed, String fbid, String name,String token) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", "fbLogin");
			obj.put("success",succeed?"1":"0");
			obj.put("uid", fbid);
			obj.put("name", name);
			obj.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.setFacebookUserInfoNative(obj.toString());
	}
	public boolean FaceBookIsLogin(){
		return SNSFacebookHelper.getHelper().isLoggedIn();
	}
	
	public void facebookPublishFeed(String feedDicStr) {
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_PUBLISH_FEED, feedDicStr);
	}
	
	public void facebookLogout() {
		SNSFacebookHelper.getHelper().logout();
	}
	
	public void facebookInviteFriend() {
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_SEND_INVITE);
	}
	
	public void facebookInviteOrFeed() {
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_INVITE_OR_FEED);
	}
	
	/**
	 * Wraps the native game data and extraInfo as {"data":...,"extInfo":...} and appends a hash,
	 * the exact format loadSaveData verifies and unwraps.
	 */
	@Override
	public String exportToString() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// game data
		String gameStr = this.getGameData();
		
		// extra
		JSONObject data = new JSONObject();
		try {
			data.put("data", gameStr);
			data.put("extInfo", this.extraInfo);
		} catch (Exception e) {
			mgr.logException(e);
		}
		String str = data.toString();
		
		// hash
		return mgr.addHashToSaveData(str);
	}


	/**
	 * Writes the given string as-is; it must already carry a valid hash, or the next loadSaveData
	 * will refuse the file.
	 */
	@Override
	public boolean importFromString(String data) {
		return this.saveToLocalFile(data);
	}

	/**
	 * Overwrites the app-private save file, closing the stream even if writing fails; any
	 * exception is logged and reported as false.
	 */
	@Override
	public boolean saveToLocalFile(String saveStr) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String fileName = mgr.getSaveFileName();
		try {
			OutputStream out = mgr.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				SNSFileUtil.writeTextToOutputStream(out, saveStr);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			mgr.logException(e);
			return false;
		}
	}

	public native String getGameData();
	public native boolean setGameData(String data);

	public void initGameData() {
		this.initGameDataNative();
		
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		SNSServerHelper.getHelper().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Ends any pending purchase thread before the server helper and native side are torn down.
	 */
	public void onDestroy() {
		this.onBuyIAPItemFinished();
		SNSServerHelper.getHelper().onDestroy();
		this.onDestroyNative();
	}
	
	public native void onExitGameNative();

	public native void onResumeFromBackgroundNative();

	public void buyGooglePlayItem(String itemID) {
		SNSGoogleBillingHelper.getHelper().buyItem(itemID);
	}
	
	public int getConfigInt(String key) {
		return SNSConfigManager.getConfigManager().getConfigInt(key);
	}
	
	public String getConfigString(String key) {
		if(key.equals("kChristmasDayMachineData"))
			return SNSConfigManager.getConfigManager().getConfigValue(key);
		else
			return SNSConfigManager.getConfigManager().getConfigValue(key);
	}
	public String  getConfigString(String key, boolean isLocal){
		return SNSConfigManager.getConfigManager().getConfigValue(key,isLocal);
	}
	public void setConfigInt(String key, int val) {
		SNSConfigManager.getConfigManager().setConfigInt(key, val);
	}
	public String getCurrentUserID(){
		return SNSConfigManager.getConfigManager().getCurrentUserID();
	}
	public void setCurrentUID(String uid){
		SNSConfigManager.getConfigManager().setCurrentUserID(uid);
	}
	public boolean isAdVisible(){
		return SNSConfigManager.getConfigManager().isAdVisible();
	}
	/**
	 * Free coins show only when the config allows them and the ad plugin reports a video ad;
	 * otherwise a preload is requested so a later call can return true.
	 */
	public boolean isFreeCoinsVisible(){
		boolean ret=false;
		if(SNSConfigManager.getConfigManager().isFreeCoinsVisible()){
			Object havaVideoAd=SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "haveVideoAd");
			if(havaVideoAd!=null&&(Boolean)havaVideoAd){
				ret=true;
			}else{
				SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "preLoadVideoAd");
			}
		}
		return ret;
	}
	/**
	 * Only on the listed billing platforms is the applovinVideo popup offer shown; other platforms
	 * do nothing.
	 */
	public void showLimeiOffer(){
		if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_GOOGLE ||
				SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MAXIS
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MOL
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_CHANGYOU
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATFTM 
				|| SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATTHAI){
			showPopupOfferOfType("applovinVideo");
		}
	}
	@Override
	public String getLanguageCode(){
		return SNSConfigManager.getConfigManager().getLanguageEnv();
	}
	public void showRatingHint(){
		SNSConfigManager.getConfigManager().showRatingHint();
	}
	
	/**
	 * Runs the support email flow on the UI thread of the game activity.
	 */
	public void writeEmailToSupport(){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SNSConfigManager.getConfigManager().writeEmailToSupport();
			}
		});
	}

	public void sendEmail(final String address, final String subject, final String body) {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mgr2.sendEmail(address, subject, body);
			}
		});
	}
	
	public String getClientVersion(){
		
		return SNSConfigManager.getConfigManager().getPackageVersion();
	}

	/**
	 * The config manager's time is narrowed to int for native callers.
	 */
	public int getCurrentTime() {
		return (int)SNSConfigManager.getConfigManager().getCurrentTime();
	}
	
	public int getTodayDate() {
		return SNSConfigManager.getConfigManager().getTodayDate();
	}
	
	public int getTimeForValue(String val) {
		return SNSConfigManager.getConfigManager().getTimeForValue(val);
	}

	/**
	 * Reads kChristmasDayMachineData as four pipe-separated fields, a time value and three
	 * numbers, falling back to a built-in default when unset; fewer than four fields throws.
	 */
	public void initChristmasDayMachine(){
		String configStr = SNSConfigManager.getConfigManager().getConfigValue("kChristmasDayMachineData");
		if(configStr==null||configStr.length()==0)
			configStr = "2015-01-01 21:00|50000|500000|100000000";
		// The bar is put in a character class because a bare | is regex alternation.
		String[] strSplit = configStr.split("[|]");
		int time = getTimeForValue(strSplit[0]);
		double m1 = Double.parseDouble(strSplit[1]);
		double m2 = Double.parseDouble(strSplit[2]);
		double m3 = Double.parseDouble(strSplit[3]);
		initChristmasDayMachineNative(time, m1, m2, m3);
	}
	
	/**
	 * Sends each item's BonusRate to native code as a float percent; the list is loaded first if
	 * needed, and nothing is sent when it still fails to load.
	 */
	public void setIAPBonusPercent(){
		if (this.iapItemList==null){
			loadIapItemList();
		}
		if(this.iapItemList==null)
			return;
		JSONArray arr = this.iapItemList.names();
		for (int i = 0; i < arr.length(); i++) {
			String key = null;
			try {
				key = arr.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject rec = this.iapItemList.optJSONObject(key);
			// BonusRate must be an integer string: "15" becomes 15.0, while a missing or decimal
			// value throws.
			float percent = Integer.parseInt(rec.optString("BonusRate"));
			setIapPercentNative(key, percent);
		}
	}
	
	/**
	 * The store ID is normalised before lookup, and an unknown item gives 0.
	 */
	@Override
	public int getIAPItemCount(String itemID) {
		if (this.iapItemList==null){
			loadIapItemList();
		}
		String item = this.convertAndroidItemID(itemID);
		JSONObject record = this.iapItemList.optJSONObject(item);
		return record==null ? 0 : record.optInt("Quantity");
	}
	
	/**
	 * Lower-cases the ID in the US locale and renames a special_gems prefix, so "Special_Gems10"
	 * becomes "gem10".
	 */
	public String convertAndroidItemID(String itemID) {
		String id = itemID.toLowerCase(Locale.US);
		if (id.startsWith("special_gems")) {
			id = id.replace("special_gems", "gem");
		}
		return id;
	}
	
	/**
	 * Starts a purchase on the current billing platform; platforms not listed below fall through
	 * without starting anything.
	 */
	@Override
	public void buyIAPItem(String itemID) {
		// Keeps only the part after the last dot, so "com.app.coin15" becomes "coin15".
		int idx = itemID.lastIndexOf(".");
		if (idx>=0) {
			itemID = itemID.substring(idx+1);
		}
		// Any pending purchase thread is ended before a new purchase begins.
		this.onBuyIAPItemFinished();
		itemID = this.convertAndroidItemID(itemID);
		final String p_itemID = itemID;
		// Google Play purchases run on the UI thread; an IllegalStateException from the billing
		// helper is shown as a retry toast instead of propagating.
		if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_GOOGLE) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						SNSGoogleBillingHelper.getHelper().buyItem(p_itemID);
						SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "cart", slotsCasino);
					} catch (IllegalStateException e) {
						Toast.makeText(slotsCasino, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON) {
			// Amazon SKUs are the activity's IAP prefix plus the item ID, and the request ID is
			// stored so the purchase response can be matched back to that SKU.
			String itemName = this.slotsCasino.getIAPPrefix()+itemID;
			String requestId = PurchasingManager.initiatePurchaseRequest(itemName);
			this.slotsCasino.storeRequestId(requestId, itemName);
			Log.v("Amazon-IAP", String.format("Sending Request for Sku: %s Request ID: %s"+requestId, itemName, requestId));
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MAXIS) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slotsCasino.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "buyItem", p_itemID);
						}
					});
				}
			});
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_CHANGYOU) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On Changyou, while native code reports a positive new-play charge count, the
					// fixed item coin15 is bought instead of the requested one.
					int newPlayCount = getNewPlayChargeCountNative();
					if (newPlayCount>0) {
						SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "buyItem", "coin15");
					} else {
						SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "buyItem", p_itemID);
					}
				}
			});
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MOL) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSMolBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATFTM) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSParbatFtmBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PARBATTHAI) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		} else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_PAYPAL) {
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		}
	}
	
	/**
	 * Price comes from the record's Price field; an unknown item gives 0.
	 */
	@Override
	public int getIAPItemPriceInt(String itemID) {
		if (this.iapItemList==null){
			loadIapItemList();
		}
		JSONObject rec = this.iapItemList.optJSONObject(itemID);
		return rec==null ? 0 : rec.optInt("Price");
	}
	
	/**
	 * Formats the whole-number price as dollars ending in .99: a Price of 5 gives "$4.99", and an
	 * unknown item gives null.
	 */
	@Override
	public String getIAPItemPrice(String itemID) {
		if (this.iapItemList==null){
			loadIapItemList();
		}
		JSONObject rec = this.iapItemList.optJSONObject(itemID);
		if (rec==null)
			return null;
		int p = rec.optInt("Price");
		return "$"+String.valueOf(p-1)+".99";
	}
	
	/**
	 * Collects the tid of each object in extInfo's iapList array, skipping entries that are not
	 * objects; null when there is no such array.
	 */
	@Override
	public ArrayList<String> getStoredTransactionIDList() {
		JSONArray arr = this.extraInfo.optJSONArray("iapList");
		if (arr==null)
			return null;
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject rec = arr.optJSONObject(i);
			if (rec!=null) {
				list.add(rec.optString("tid"));
			}
		}
		return list;
	}
	
	/**
	 * Uses extInfo's totalPay when positive, otherwise the stats helper's total clamped to at
	 * least 0, so the result is never negative.
	 */
	public int getTotalPayment() {
		int ret = this.getExtraInfoInt("totalPay");
		if (ret<=0) {
			ret = SNSStatsHelper.getHelper().getTotalPay();
			ret = ret>0 ? ret : 0;
		}
		return ret;
	}
	
	public boolean showPopupOfferOfType(String type) {
		return SNSServerHelper.getHelper().showPopupOfferOfType(type);
	}
	
	public boolean showTapjoyOffer() {
		return true;
	}
	/**
	 * A separate thread waits 1200 ms before asking the config manager for the special IAP offer,
	 * leaving the caller's thread free.
	 */
	public void showRandomPopupOffer(){
		new Thread(){
			public void run(){
				try {
					sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mgr2.showSpecialIapOffer();
			}
		}.start();
	}
	/**
	 * Picks one vendor at random from kPopupOfferSpin5List, or from kPopupOfferList when that is
	 * empty; with neither set nothing is shown.
	 */
	public void showSpin5PopupOffer(){
		String venderStr = mgr2.getConfigValue("kPopupOfferSpin5List");
		if(venderStr==null||venderStr.length()==0)
			venderStr = mgr2.getConfigValue("kPopupOfferList");
		if (venderStr==null||venderStr.length()==0){
			return;
		}
		String[] venderArr = venderStr.split(",");
		int count=venderArr.length;
		// Math.random is in [0,1), so with three vendors and rand 0.7 the index is (int)2.1 = 2,
		// always inside the array.
		double rand = Math.random();
		int idx=(int)(count*rand);
		this.showPopupOfferOfType(venderArr[idx]);
	}
	public void showPopupOffer() {
		SNSServerHelper.getHelper().showPopupOffer();
	}
	
	public native void setUserProfileNative(String name, String gender, String locale);
	public native void setStartRewardNative(int raward,String mid);
	public native void setRewardEnable2Native(int rewardType);
	public native void setRecentListNative(String name, int reward,int time);
	public native void setNewPlayOverOneDayNative();
	public native void onGetInviteFriends(String notity,String ids);

	public native void NBreceiveNative(int result);
	public native void NBgetRewardNative(int type, int reward);
	public native void NBsetStartRewardNative(int raward, String mid);
	public native void NBsetRewardEnable2Native(int rewardType);	
	
	public native int getServerKeyNative(Context context);
	
	/**
	 * Returns a JSON string of level records keyed by level: from the downloaded item_funlevel_new
	 * array when present, otherwise from the bundled semicolon-separated item_funlevel CSV.
	 */
	public String readRemoteVegasLevelFile(){
		String remoteFilePath = mgr2.getConfigPath()+"/item_funlevel_new";
		String content = mgr2.readHashedSaveData(remoteFilePath);
		
		if (content==null||(content!=null&&content.length()==0) ) {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int resID = mgr.getResourceID("item_funlevel", "raw");
			InputStream in = mgr.getContext().getResources().openRawResource(resID);
			if( in == null )
				return null;
			InputStreamReader reader;
			try {
				reader = new InputStreamReader(in, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			JSONObject levelDict = CSVReader.readCSVFileIntoDictionary(reader, ';');
			return levelDict.toString();
		}
		
		
		try {
			JSONObject targetObj = new JSONObject();
			// Downloaded content that is not a JSON array is logged and the method returns null
			// rather than the bundled file.
			JSONArray array = new JSONArray(content);
			for(int i =0; i<array.length();i++){
				JSONObject levelObj = array.getJSONObject(i);
				String key = levelObj.optString("level");
				targetObj.putOpt(key, levelObj);
			}
			return targetObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Strips everything up to and including "assets/" (seven characters), so "assets/img/a.png" is
	 * checked as "img/a.png"; any failure to open counts as absent.
	 */
	public boolean isNativeFileExist(String file) {
		int idx = file.indexOf("assets/");
		if (idx>-1) {
			file = file.substring(idx+7);
		}
		try {
			this.slotsCasino.getAssets().open(file);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getRemoteFolderPath() {
		return this.mgr2.getItemImagePath();	
	}
	/**
	 * Prefers the downloaded copy: the remote path is returned when that file exists or the name
	 * is not a bundled asset, and the bare name otherwise so the asset is used.
	 */
	public String getRemoteFilePath(String file) {
		String path = this.getRemoteFolderPath()+"/"+file;
		File f = new File(path);
		if ( f.exists() || !isNativeFileExist(file) ) {
			return path;
		} else {
			return file;
		}
	}
	
	public String getRemoteSubFolderFilePath(String sub, String file) {
		return this.getRemoteFolderPath()+"/"+sub+"/"+file;
	}
	
	/**
	 * Relative names resolving to a bundled asset count as present without any file check; other
	 * names are checked on disk.
	 */
	public boolean isRemoteFileExists2(String file) {
		if(file ==null||file.length()==0){
			return false;
		}
		
		File f = null;
		if ( file.charAt(0)!='/') {
			String fn = this.getRemoteFilePath(file);
			// getRemoteFilePath returns the bare, relative name only when the file is a bundled
			// asset, which is why a path not starting with '/' returns true.
			if (fn.charAt(0)!='/') {
				return true;
			}
			f = new File(fn);
		} else {
			f = new File(file);			
		}
		mgr2.logErrorInfo(file+":"+(f.exists()?"exist!":"no exist!"));
		return f.exists();
	}
	/**
	 * Unlike isRemoteFileExists2, a file on disk also has to pass isRemoteFileLoaded before it
	 * counts as present.
	 */
	public boolean isRemoteFileExists(String file) {
		if (file==null||file.length()==0) {
			return false;
		}
		File f = null;
		if ( file.charAt(0)!='/' ) {
			f = new File(this.getRemoteFilePath(file));
		} else {
			f = new File(file);
		}
		mgr2.logErrorInfo(file+":"+(f.exists()?"exist!":"no exist!"));
		if (!f.exists())
			return false;
		else {
			// Absolute paths are reduced to their file name, so "/data/items/m5.png" is looked up
			// as "m5.png".
			String fileName = file.charAt(0)=='/' ? file.substring(file.lastIndexOf('/')+1) : file;
			return this.isRemoteFileLoaded(fileName);
		}
	}
	
	/**
	 * Reads the remotefilenames CSV (the HD variant when HD resources are used) on every call,
	 * maps the file name to its MachineID and minFormatVer, and defers to
	 * isRemoteMachineFileLoaded; any failure or unlisted name gives false.
	 */
	boolean isRemoteFileLoaded(String fileName) {
		try {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			
				int resID = mgr.getResourceID("remotefilenames", "raw");
				if(mgr.isUseHDResource())
					resID = mgr.getResourceID("remotefilenameshd", "raw");
				InputStream in = mgr.getContext().getResources().openRawResource(resID);
				if (in != null) {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					
					JSONObject m_remoteFileDict = CSVReader.readCSVFileIntoDictionary(reader, ',');
					in.close();
					reader.close();
					
					JSONObject info = m_remoteFileDict.optJSONObject(fileName);
					if (info != null) {
						String machineID = info.optString("MachineID");
						// minFormatVer must be numeric; a parse failure is caught below and the
						// file counts as not loaded.
						int minFormatVer = Integer.parseInt(info.optString("minFormatVer"));
						
						return this.isRemoteMachineFileLoaded(machineID, minFormatVer);
					}
				}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True only when the machine is known, its downloaded file exists with non-zero length, and
	 * its FormatVer is at least minFormatVer.
	 */
	boolean isRemoteMachineFileLoaded(String machineID, int minFormatVer) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		if (this.m_remoteMachines!=null && machineID!=null && this.m_remoteMachines.has(machineID)) {
			JSONObject info = this.m_remoteMachines.optJSONObject(machineID);
			if ( info != null ) {
				
				String fileName = info.optString("RemoteFile");
				// HD devices check the iPad3RemoteFile field instead of RemoteFile.
				if(mgr.isUseHDResource())
					fileName = info.optString("iPad3RemoteFile");
				
				// Names shorter than three characters count as absent; optString gives "" for a
				// missing field, which fails this check.
				if (fileName!=null && fileName.length()>=3) {
					String remoteFile = this.getRemoteFilePath(fileName);
					File f = new File(remoteFile);
					if ( f.exists()&&f.length()>0) {
						// A minFormatVer of 0 or less skips the version test; with minFormatVer 2,
						// a FormatVer of "3" passes and "1" fails.
						if (minFormatVer<=0) {
							return true;
						} else {
							int fmtVer = Integer.parseInt(info.optString("FormatVer"));
							if ( fmtVer >= minFormatVer ) {
								return true;
							}
						}
					}	
				}
			}
		}
		return false;
	}
	
	@Override
	public void fileLoadingPercent(String filename,int per){
		this.fileLoadingPercentNative(filename, per);
	}
	/**
	 * The handler consumes the manual-info-<fileID> entry once and clears it, so a repeat call
	 * after it has run returns false.
	 */
	public boolean downloadRemoteFile(String fileID) {
		// the handler runs later on the main thread: the result is whether the file's download info is stored
		this.downloadRemoteFileResult = mgr2.getNSDefaultValue(String.format( "manual-info-%s", fileID))!=null;
		Message msg = new Message();
		msg.obj = fileID;
		this.downloadRemoteFile_handler.sendMessage(msg);
		return this.downloadRemoteFileResult;
	}
	
	/**
	 * Shared between downloadRemoteFile and its handler; defaults to true before any call.
	 */
	boolean downloadRemoteFileResult = true;
	/**
	 * A Handler built without a Looper binds to the Looper of the thread that constructs this
	 * object, which must have one or construction throws.
	 */
	Handler downloadRemoteFile_handler = new Handler() {
		public void handleMessage(Message msg) {
			String fileID = (String)msg.obj;
			String infoKey = String.format( "manual-info-%s", fileID);
			String objstr = mgr2.getNSDefaultValue(infoKey);
			JSONObject obj = null;
			if (objstr==null||objstr.length()==0) {
				downloadRemoteFileResult = false;
				return;
			}
			try {
				obj = new JSONObject(objstr);
			} catch (JSONException e) {
				e.printStackTrace();
				downloadRemoteFileResult = false;
				return;
			}
			
			int ver = Integer.parseInt(obj.optString("remoteVer"));
			String fileName = obj.optString("fileName");
			
			SNSLoadItemsRequest itemreq = SNSLoadItemsRequest.getSNSLoadItemsRequest();
			itemreq.downloadRemoteFileManual(fileName, ver);
			// Clearing the key after the download starts makes each stored request run only once.
			mgr2.setNSDefaultValue(infoKey, null);
			
		}
	};
	
	/**
	 * Grants a purchase-based bonus at most once per calendar day: the day is stored before the
	 * dialog shows, and true is returned only when a dialog was shown.
	 */
	public boolean checkDailyBonus() {
		int date = this.getExtraInfoInt("kSlotDailyBonusDate");
		int today = this.mgr2.getTodayDate();
		
		if (date != today ) {
			this.setExtraInfoInt("kSlotDailyBonusDate", today);
			
			int payment = this.getTotalPayment();
			int bonus = 500;
			// Thresholds are checked in rising order and the last one met wins: a total payment of
			// 5000 passes 900 and 4900 but not 9900, giving 3000 coins.
			if ( payment >= 900 ) {
				bonus = 1000;
			}
			if(payment >= 4900){
				bonus = 3000;
			}
			if ( payment >= 9900 ) {
				bonus = 5000;
			}
			if ( payment >= 29000 ) {
				bonus = 10000;
			}
			if ( payment >= 49000 ) {
				bonus = 15000;
			}
			if ( payment >= 99000 ) {
				bonus = 20000;
			}
			if ( payment >= 149000 ) {
				bonus = 25000;
			}
			if ( payment >= 199000 ) {
				bonus = 30000;
			}
			if ( payment >= 249000 ) {
				bonus = 35000;
			}
			if ( payment >= 299000 ) {
				bonus = 40000;
			}
			// Packages whose ID contains "slotsvegas" scale the bonus by level/5+1, so 3000 coins
			// at level 12 become 3000*3 = 9000.
			if ( mgr2.getPackageID().indexOf("slotsvegas")>=0 ) {
				int level = getGameResource(GAME_RESOURCE_TYPE_LEVEL)/5+1;
				bonus *= level;
			}
			
			final int coins = bonus;
			// Only button 0 adds the coins; the day was already recorded, so the bonus is not
			// offered again that day whatever the dialog outcome.
			SNSDialogListener handle = new SNSDialogListener() {
				@Override
				public void onButtonClick(int idx) {
					
					if (idx==0) {
						onAddFreeCoins(coins);
					}
				}
			};
			SNSConfigManager.getConfigManager().showAlertDialog("System Message", String.format("To thank you for having made purchases from the in-game store, we are giving you %s bonus coins. Come back tomorrow to collect this bonus again. The more purchases you make, the higher your daily bonus will be.", bonus), new String[]{"ok"}, handle );
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * For one app name (a fixed resource string) it sends session stats and asks whether to
	 * restart the session; for all other apps it opens Amazon GameCircle through the plugin.
	 */
	public void showGameCenter() {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(SNSConfigManager.getConfigManager().getResourceString("app_name", null).equals("\u5a09\u677f\ufffd\ufffd\u7459\ufffd\u701b\ufffd\u59d7\ufffd")){
					SNSGameHelper.getHelper().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							SNSGameHelper.getHelper().sendSessionSpinStat();
						}
					});
					SNSDialogListener handle = new SNSDialogListener() {
						@Override
						public void onButtonClick(int idx) {
							
							if (idx==0) {
								slotsCasino.showLoadingDialog();
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										onExitGameNative();
									}
								});
								// Each step starts from the previous step's callback: upload the
								// save, then set session status 3, then on the UI thread log out
								// of Facebook, hide the loading dialog and restart at the splash
								// activity.
								SNSServerHelper.getHelper().uploadSaveDataToServer(new Runnable() {
									@Override
									public void run() {
										SNSServerHelper.getHelper().updateSessionStatus(3, new Runnable() {
											@Override
											public void run() {
												runOnUIThread(new Runnable() {
													@Override
													public void run() {
														// logout
														SNSFacebookHelper.getHelper().logout();
														slotsCasino.hideLoadingDialog();
														Intent intent = new Intent();
														intent.setClass(slotsCasino, SplashActivity.class);
														slotsCasino.startActivity(intent);
														slotsCasino.finish();
													}
												});
											}
										});
									}
								});
							}
						}
					};
					SNSConfigManager.getConfigManager().showAlertDialog(SNSConfigManager.getConfigManager().getLocalizedString("System Message"), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u74a9\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7455\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u677f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u8be7\ufffd\ufffd\u7eb0\u54c4\ufffd\ufffd\u7455\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u74a9\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u951b\ufffd", new String[]{SNSConfigManager.getConfigManager().getLocalizedString("Yes"),SNSConfigManager.getConfigManager().getLocalizedString("No")}, handle);
					// The flag is cleared as soon as the dialog is shown, before the player
					// answers.
					loadedSlotsCasino=false;
				}else{
					SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "showGameCircle");
				}
			}
		});
		
	}
	
	/**
	 * Empty scores are ignored; any other score must parse as a long or this call throws.
	 */
	public void submitLeaderboardScore(String leaderboard_id, String score) {
		if ( score==null || score.length()==0 )
			return;
		SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", 
				"submitLeaderboardScore", leaderboard_id, Long.parseLong(score));
	}
	
	/**
	 * Only the part after the last dot is submitted, so "app.ach.win10" becomes "win10".
	 */
	public void submitAchievement(String achievement_id, int percent) {
		SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", 
				"updateAchievements", (achievement_id.indexOf(".")>-1?achievement_id.substring(achievement_id.lastIndexOf(".")+1):achievement_id), percent);
	}
	
	/**
	 * Machine ID read by the ticket handler; a second call before the handler runs replaces it,
	 * and both messages then use the latest ID.
	 */
	private int facebook_ticket_machineId = 0;
	public void sendTicketRequest(int machineID) {
		this.facebook_ticket_machineId = machineID;
		this.facebook_ticket_handler.sendEmptyMessage(0);
	}
	
	/**
	 * The Facebook ticket request runs on the Looper of the thread that created this object, not
	 * on the caller's thread.
	 */
	Handler facebook_ticket_handler = new Handler() {
		public void handleMessage(Message msg) {
			SNSFacebookHelper.getHelper().sendTicketRequest(facebook_ticket_machineId);
		}
	};

	/**
	 * The invite email is written on a new background thread.
	 */
	public void showInviteFriends() {
		new Thread() {
			public void run() {
				SNSConfigManager.getConfigManager().writeInviteEmailToFriends(null);
			}
		}.start();
	}

	@Override
	public void showFaceBookInviteFriendsList(String title, ArrayList<HashMap<String, Object>> itemslist,
			SNSFBFriendListListener callback, Object userObj) {
		
	}

	@Override
	public void requestFriendDataFromMainScene() {
		
	}

	@Override
	public void onGameCenterSignIn(String userName) {
	}

	@Override
	public void onReceivedFrdRequest(String fid, String type) {
	}

	@Override
	public void addFBMessage(String msgid, String uid, String data, String message, String name) {
	}

	@Override
	public void clearFBMessage() {
	}

	/**
	 * Stores the friend who sent an unlock ticket for a machine in extInfo under
	 * unlock_ticket_<machine>, at most three distinct friends per machine, then refreshes the
	 * ticket icons.
	 */
	@Override
	public void onReceiveFBTicket(Message message) {
		this.mgr2.logErrorInfo("receive ticket:"+message.toString());
		
		String userInfoStr = message.getData().getString("userInfo");
		JSONObject userInfo = null;
		try {
			userInfo = new JSONObject(userInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The ticket's level field holds the machine number and must be numeric.
		int machieID = Integer.parseInt(userInfo.optString("level"));
		
		String key = String.format("unlock_ticket_%s", machieID);
		JSONArray arr = (JSONArray)this.getExtraInfo(key);
		if (arr!=null){
			// A machine that already has three tickets takes no more.
			if (arr.length()>=3){
				return;
			}
		} else {
			arr = new JSONArray();
		}
		
		// The friend is read from replier, or from from when replier is absent; with neither,
		// nothing is stored.
		JSONObject fbFriend = (JSONObject)userInfo.opt("replier");
		if ( fbFriend == null ) {
			fbFriend = (JSONObject)userInfo.opt("from");
		}
		if ( fbFriend != null ) {
			// fbid is preferred and id is the fallback, because the two friend objects carry the
			// ID under different keys.
			String fbid = fbFriend.optString("fbid", null);
			if ( fbid == null ) {
				fbid = fbFriend.optString("id");
			}
			SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
			
			// A friend already stored for this machine is not added twice.
			if (arr.length()>0) {
				for(int i=0; i<arr.length(); i++){
					try {
						String fbid2 = arr.getJSONObject(i).optString("fbid");
						if( fbid2.equals(fbid) ) {
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			arr.put(fbFriend);
			this.setExtraInfo(key, arr);
			
			this.updateUnlockTicketStatus();
			
			// Once the third ticket arrives, the stored pending-ticket flag is reset to "0".
			if (arr.length()>=3) {
				mgr2.setNSDefaultValue("kPendingTicketRequest", "0");
			}
		}
	}
	
	public void updateUnlockTicketStatus() {
		int[] ticketIds = {1, 2, 3};
		for(int n=0; n<ticketIds.length; n++) {
			String key = "unlock_ticket_"+ticketIds[n];
			JSONArray tickets = (JSONArray)this.getExtraInfo(key);
			if(tickets!=null){
			String[] img = new String[3];
			int idx =0;
			for(int i=0; i<tickets.length(); i++){
				JSONObject user = null;
				try {
					user = tickets.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String fbid = user.optString("fbid", null);
				if(fbid == null){
					img[idx] ="Icon@2x.png";
				}else{
					img[idx] = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
				}
				idx++;
			}
			
			this.setThreeFriendHeadImageNative(img[0], img[1],img[2], ticketIds[n]);
			}
		}
	}

	private native void setThreeFriendHeadImageNative(String img1,String img2,String img3, int ticketTag);
	
	@Override
	public void onFacebookLoginFinished() {
	}

	@Override
	public void updateUnlimitlifDataAndUI(int time, int now, String imgFile, String animName) {
	}

	@Override
	public String getUID() {
		return null;
	}

	@Override
	public void onFacebookEachLoginFinished(boolean succeeded) {
	}
	
	/**
	 * The publish result is handed to native code on the GL thread.
	 */
	@Override
	public void onFacebookPublishFeedSuccess(final boolean result) {
		this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onFacebookPublishFeedSuccessNative(result);
			}
		});
	}

	/**
	 * Writes the string's bytes in the platform's default charset into the documents root and
	 * returns true only when both the write and the close succeed.
	 */
	public boolean writeToDocumentsFile(String str, String filename) {
		BufferedOutputStream out = null;
		boolean written = false;
        try {
        	byte[] b = str.getBytes();
        	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        	String path = mgr.getDocumentRootPath();
			// The file name is appended directly, so either the root path must end with a
			// separator or filename must start with one.
			File f = new File(path+filename);
			out = new BufferedOutputStream(new FileOutputStream(f));
			out.write(b);
			written = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out!=null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A failure while closing turns an earlier successful write into false,
					// because buffered bytes may not have reached the file.
					written = false;
				}
			}
		}
		return written;
	}
	
	public void showLoadingDialog(){
		runOnUIThread(new Runnable() {
			public void run() {
				slotsCasino.showLoadingDialog();
			}
		});
	}
	
	public void hideLoadingDialog(){
		runOnUIThread(new Runnable() {
			public void run() {
				slotsCasino.hideLoadingDialog();
			}
		});
	}
	
	/**
	 * Downloads url to path from the UI thread; progress is ignored and the result is only logged.
	 */
	public void downloadFile(final String url, final String path) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				AsyncFileLoader loader = new AsyncFileLoader(url, path, new AsyncFileLoader.FileLoaderCallback() {
					@Override
					public void fileLoadingPercent(AsyncFileLoader loader, int percent) {
					}
					@Override
					public void fileLoaded(AsyncFileLoader loader, boolean succ) {
						mgr2.logErrorInfo("fileLoaded:"+path+" "+succ);
					}
				});
				loader.load();
			}
		});
	}
	
	/**
	 * Quits and clears the pending handler thread if any; buyIAPItem and onDestroy call it, and it
	 * does nothing when no thread is pending.
	 */
	public void onBuyIAPItemFinished() {
		if (this.pendingThread!=null) {
			this.pendingThread.quit();
			this.pendingThread = null;
		}
	}

	public void useCoupon(String couponID) {
		this.m_couponID = couponID;
	}
	
	public void completeAction(String p) {
		
	}
	
	/**
	 * The browser is opened from a new background thread, so the caller returns at once.
	 */
	public void openURL(final String URL) {
		new Thread() {
			public void run() {
				mgr2.openURLByBrowser(URL);
			}
		}.start();
		
	}
	
	String m_couponID = null;
	
	public void showTinyMobi(){
		
	}

	/**
	 * Native notifications are posted to the GL thread, so Java callers on any thread can use this
	 * method.
	 */
	@Override
	public void postNotificationTo2dx(final String msgName) {
		this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				postNotificationTo2dxNative(msgName);
			}
		});
	}
	
	public void setConfigString(String key, String val) {
		SNSConfigManager.getConfigManager().setConfigValue(key, val);
	}
	
	public void setNSDefaultInt(String key, int val) {
		SNSConfigManager.getConfigManager().setNSDefaultInt(key, val);
	}
	
	public int getNSDefaultInt(String key) {
		return SNSConfigManager.getConfigManager().getNSDefaultInt(key);
	}
	public void setNSDefaultString(String key,String value){
		SNSConfigManager.getConfigManager().setNSDefaultValue(key, value);
	}
	public String getNSDefaultString(String key){
		return SNSConfigManager.getConfigManager().getNSDefaultValue(key);
	}
	
	/**
	 * The login stat report is made on the UI thread.
	 */
	public void reportToStatLogin(final String saveStr) {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSServerStatusRequest.reportToStatLogin(saveStr);
			}
		});
	}
	
	@Override
	public String loadSaveFileData() {
		return null;
	}
	
	
	@Override
	public void setGameDataFB(String facebookData) {
	}

	@Override
	public boolean setGameDataStr(String data) {
		return false;
	}

	@Override
	public void startMainActivity() {
	}

	@Override
	public void updateGooglePlayButtons(int n) {
	}

	@Override
	public String exportToString1() {
		return null;
	}

	@Override
	public void updateConfigUI() {
	}

	@Override
	public void updateMessageUI(boolean logined) {
	}

	@Override
	public int getKakaoInviteCount() {
		return 0;
	}

	@Override
	public int getKakaoMessageStampNative() {
		return 0;
	}
	
	@Override
	public int getWorldIndexNative() {
		return 0;
	}
	
	@Override
	public void showDialog(String callFunc, String message) {
		
	}
	
	@Override
	public void purchaseAlipay(String itemName) {
	}

	@Override
	public void updateWorldMapUI() {
	}

	@Override
	public void updateWorldMapNodeUI(String filename) {
	}

	@Override
	public int getTopFarmCurAPIVersion() {
		return 0;
	}

	@Override
	public String getResolutionDir() {
		return null;
	}

	@Override
	public void postRequestNative(int type) {
	}
	
	@Override
	public void removeAllKakaoFriend() {
	}

	@Override
	public void addKakaoFriend(String id, String userName, int nIsAppAuthenticated, int nIsJoined) {
	}
	
	@Override
	public void kakaoLogoutFinishedFile() {
	}
	
	@Override
	public boolean isGameLoaded() {
		return false;
	}
	
	public void bindEmail() {
		SNSBindMailHelper.getHelper().bindEmail();
	}
	public boolean isBindEmailTipShowed() {
		return SNSBindMailHelper.getHelper().isBindEmailTipShowed();
	}
	public void showBindEmailTip() {
		SNSBindMailHelper.getHelper().showBindEmailTip();
	}
	public String getBindedEmail() {
		return SNSBindMailHelper.getHelper().getBindedEmail();
	}
	
	/**
	 * Hops to the UI thread first and then to the GL thread before the native call.
	 */
	@Override
	public void setUserProfile(final String name, final String gender, final String locale) {
		slotsCasino.runOnUiThread(new Runnable() {
			public void run() {
				runOnGLThread(new Runnable() {
					public void run() {
						setUserProfileNative(name, gender, locale);
					}
				});
			}
		});
	}
	
	@Override
	public void setUserProfile(String fbid, String name, String gender, String locale) {
	}

	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public int getUserIcon() {
		return 0;
	}
	
	/**
	 * Only PARAMTYPE_GAME_GROUP has a value here, "2"; every other parameter gives null.
	 */
	@Override
	public String getGameConfigParam(int paramIdx) {
		return paramIdx == PARAMTYPE_GAME_GROUP ? "2" : null;
	}

	@Override
	public JSONObject getCustomInfoForFacebookRanking() {
		return null;
	}

	@Override
	public String getSavedDataCasValueForType(int type) {
		return null;
	}

	/**
	 * Delegates to getGameConfigParam, which only answers for PARAMTYPE_GAME_GROUP, so the key is
	 * null unless a subclass overrides one of them.
	 */
	@Override
	public String getSavedDataKeyForType(int type) {
		return getGameConfigParam(PARAMTYPE_SAVEDATA_KEY);
	}

	/**
	 * Passes the splash activity as the Context, so initSession must have run.
	 */
	@Override
	public int getServerKey() {
		return getServerKeyNative(this.loadingActivity);
	}

	public int getPlatformType() {
		return SNSConfigManager.PLATFORM_CURRENT;
	}

	/**
	 * The plugin must return a String holding an integer; a null or non-numeric result throws
	 * NumberFormatException.
	 */
	public int getThaiPlatformType(){
		Object o = SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "getOperator");
		return Integer.parseInt((String)o);
	}
	
	public byte[] compressZipData(byte[] data){
		return ZLibUtils.compress(data);
	}
	public byte[] decompressZipData(byte[] data){
		return ZLibUtils.decompress(data);
	}
	/**
	 * DES in CBC mode with a caller-supplied key and IV; the same key and IV must be used both to
	 * encrypt and to decrypt.
	 */
	public byte[] decryptDES(byte[] in, byte[] deskey, byte[] desiv){
		return DESUtil.CBCDecrypt(in, deskey, desiv);
	}
	public byte[] encryptDESData(byte[] in, byte[] deskey, byte[] desiv){
		return DESUtil.CBCEncrypt(in, deskey, desiv);
	}
	
	/**
	 * Sends profile data to info/sync in the same wire format as the reward and race requests:
	 * JSON, compressed when large, DES-CBC encrypted, Base64 in the data field with a usezip flag.
	 * Age and birthday are fixed values in this payload.
	 */
	public void postVipInfo(String name,String gender,String country,String email){
		JSONObject infoObj = new JSONObject();
		String uid = mgr2.getCurrentUserID();
		try {
			infoObj.put("uid", uid);
	        infoObj.put("name", name);
	        infoObj.put("gender", gender);
	        infoObj.put("age", 25);
	        infoObj.put("country", country);
	        infoObj.put("email", email);
	        infoObj.put("birthday", 19680726);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postStr = infoObj.toString();
		
		int usezip = 0;
		byte[] postData = postStr.getBytes();
		// Compression depends on the JSON's character count: a 3000-character payload is
		// zlib-compressed and sent with usezip "1", a short one as plain bytes with "0".
		if(postStr.length()>2048){
			usezip = 1;
			postData = ZLibUtils.compress(postData);
		}
		
		// DES takes an 8-byte key and an 8-byte IV; both come from the same 8-character literal,
		// and the response handler reuses these finals to decrypt.
		final byte[] key = "DES_KEY_".getBytes();
		final byte[] iv = "DES_KEY_".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postData,key,iv);
		
		
		RequestParams params = new RequestParams();
		// The server receives the encrypted bytes Base64-encoded in data and the compression flag
		// as a string in usezip.
		params.put("data", Base64.encode(dataDES));
		params.put("usezip", ""+usezip);
		SNSHttpHelper.post( serverUrl+"info/sync", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String res) {
				// An empty body or the literal "failed" is ignored without any callback to native
				// code.
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						// Decoding reverses the send order: Base64, then DES decryption, then
						// inflation only when the reply says usezip is 1.
						if (1==usezip) {
					    	
					    	d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
							
						}
						
						if (d.length>0) {
							String dataStr1 = new String(d);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}
	/**
	 * Posts the player's count to slots_misc/info/repre and forwards the num returned by the
	 * server to native code on the GL thread.
	 */
	public void reqChrgifts(double num){
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		JSONObject  infoObj = new JSONObject(); 
		String uid;
		try {
			uid = mgr.getCurrentUserID();
			infoObj.put("uid", uid);
			// The count is sent as a string built from the double, so 12 becomes "12.0".
			infoObj.put("num", ""+num);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postStr = infoObj.toString();
		int usezip = 0;
		
		byte[] postData = postStr.getBytes();
		if(postStr.length()>2048){
			usezip = 1;
			postData = ZLibUtils.compress(postData);
		}
		
		final byte[] key = "DES_KEY_".getBytes();
		final byte[] iv = "DES_KEY_".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postData,key,iv);
		
		
		RequestParams params = new RequestParams();
		params.put("usezip", ""+usezip);
		params.put("data", Base64.encode(dataDES));
		
		SNSHttpHelper.post( serverUrl+"slots_misc/info/repre", params, new AsyncHttpResponseHandler() {
			
			
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
					    	
					    	d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
							
						}
						
						if (d.length>0) {
							String dataStr1 = new String(d);
							
							JSONObject o = new JSONObject(dataStr1);
							// A reply without num yields NaN from optDouble, which is passed on
							// unchanged.
							final double	num	=	o.optDouble("num");
							
							runOnGLThread(new Runnable() {
								public void run() {
									setChrCollectionNumNative(num);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Moves the request to the UI thread before it is built and sent.
	 */
	public void getNewBigWheelReward(int requestType,int reward, String tmpStr){
		final int _type=requestType;
		final int _reward=reward;
		final String _se = tmpStr;
		slotsCasino.runOnUiThread(new Runnable() {
			public void run() {
				getNewBigWheelReward2(_type, _reward, _se);
			}
		});
	}
	
	
	/**
	 * Builds the payload for the request type (1 sync with total, 2 apply with reward and seed, 3
	 * and 4 and 6 uid only) and posts it to the matching endpoint; replies are decoded as in
	 * postVipInfo.
	 */
	public void getNewBigWheelReward2(int requestType,int reward, String tmpStr){
		JSONObject infoObj = new JSONObject();
		
		String uid = mgr2.getCurrentUserID();
		// total reads totalPay straight from extInfo, without the stats-helper fallback that
		// getTotalPayment uses.
		int total = this.mgr2.getGameDataListener().getExtraInfoInt("totalPay");
		try {
			if(requestType==1){
				infoObj.put("uid", uid);
				infoObj.put("total", ""+total);
			}else if(requestType==2){
				infoObj.put("uid", uid);
				infoObj.put("reward", ""+reward);
				infoObj.put("seed", ""+tmpStr);
			}else if (requestType==3){
				infoObj.put("uid", uid);
			}else if(requestType==4){
				infoObj.put("uid", uid);
			}else if(requestType==5){
				infoObj.put("name", "Brad Pitt");
				infoObj.put("gender", "1");
				infoObj.put("age", "55");
				infoObj.put("country", "USA");
				infoObj.put("email", "player@mail.example");
				infoObj.put("birthday", "19680726");
			}else if(requestType==6){
				infoObj.put("uid", uid);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postStr = infoObj.toString();
		int usezip = 0;
		byte[] postData = postStr.getBytes();
		if(postStr.length()>2048){
			usezip = 1;
			postData = ZLibUtils.compress(postData);
		}
		final byte[] key = "DES_KEY_".getBytes();
		final byte[] iv = "DES_KEY_".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postData,key,iv);
		
		RequestParams params = new RequestParams();
		params.put("usezip", ""+usezip);
		params.put("data", Base64.encode(dataDES));
		
		
		// vip/sync replies carry a reward and seed, which start the wheel on the native side.
		if(requestType==1){
			SNSHttpHelper.post( serverUrl+"vip/sync", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String res) {
					if ( res==null || res.length()==0 || res.equals("failed") ) {
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(res);
						int usezip = contentJSN.optInt("usezip");
						String dataStr = contentJSN.optString("data");
						if (dataStr !=null && dataStr.length()>0) {
							byte[] d;
							if (1==usezip) {
								d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
							} else {
								d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
							}
							if (d.length>0) {
								String dataStr1 = new String(d);
								JSONObject o = new JSONObject(dataStr1);
								final int reward = o.optInt("reward");
								final String seed = o.optString("seed");
								runOnGLThread(new Runnable() {
									public void run() {
										setStartRewardNative(reward,seed);
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable e, String content) {
					e.printStackTrace();
				}
			});
		} else if(requestType==2){
			// vip/apply: the reply's result field selects which reward state native code is given.
			SNSHttpHelper.post( serverUrl+"vip/apply", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String res) {
					if ( res==null || res.length()==0 || res.equals("failed") ) {
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(res);
						int usezip = contentJSN.optInt("usezip");
						String dataStr = contentJSN.optString("data");
						if (dataStr !=null && dataStr.length()>0) {
							byte[] d;
							if (1==usezip) {
								d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
							} else {
								d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
							}
							if (d.length>0) {
								String dataStr1 = new String(d);
								JSONObject o = new JSONObject(dataStr1);
								int result = o.optInt("result");
								// A result of 1 calls setRewardEnable2Native(3) straight from this
								// callback; any other result posts the reward, seed and state 2 to
								// the GL thread.
								if(result==1){
									setRewardEnable2Native(3);
								}else{
									final int reward = o.optInt("reward");
									final String seed = o.optString("seed");
									runOnGLThread(new Runnable() {
										public void run() {
											setStartRewardNative(reward,seed);
											setRewardEnable2Native(2);
										}
									});
									
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable e, String content) {
					e.printStackTrace();
				}
			});	
	}else if(requestType==3){//recent
		// reward/recent replies are a JSON array of name, reward and reward_at entries, each
		// passed to native code in order.
		SNSHttpHelper.post( serverUrl+"reward/recent", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String jsonstr = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									try {
										JSONArray ary = new JSONArray(jsonstr);
										for(int i=0;i<ary.length();i++){
											JSONObject o2 = ary.getJSONObject(i);
											String name = o2.optString("name");
											int reward = o2.optInt("reward");
											int rewardAt = o2.optInt("reward_at");
									setRecentListNative(name,reward,rewardAt);
										}
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}else if(requestType==4){//rank
		// reward/rank replies are a JSON array of name and reward_total entries, each passed to
		// native code in order.
		SNSHttpHelper.post( serverUrl+"reward/rank", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String dataStr2 = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									try {
										JSONArray ary = new JSONArray(dataStr2);
										for(int i=0;i<ary.length();i++){
											JSONObject o2 = ary.getJSONObject(i);
											String name = o2.optString("name");
											int rewardTotal = o2.optInt("reward_total");
									setRankListNative(name,rewardTotal);
										}
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}else if(requestType==5){
		
	}else if(requestType==6){//getlist
		// reward/gets replies hold a list object keyed by entry; each value's content, reward and
		// status go to native code, and a missing list ends silently.
		SNSHttpHelper.post( serverUrl+"reward/gets", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String dataStr2 = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									try {
										
										JSONObject o = new JSONObject(dataStr2);
										o = o.optJSONObject("list");
										if(o==null)return;
										JSONArray ary = o.names();
										for(int i=0;i<ary.length();i++){
											String key = ary.getString(i);
											JSONObject o2 = o.optJSONObject(key);
											String name = o2.optString("content");
											int _reward = o2.optInt("reward");
											int _state = o2.optInt("status");

									setBuyCardListNative(_reward,name,_state);
										}
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}
	
	}
	
	/**
	 * Country name and phone-code maps, keyed by the same country code; loaded lazily by
	 * selectCountry.
	 */
	private HashMap<String,Object> map_countryname=null;
	private HashMap<String,Object> map_countrytelcode=null;
	
	/**
	 * Parses two plist raw resources with SAX into the two maps; a parse error is logged and the
	 * map holds whatever the handler collected.
	 */
	public void loadCountry(){
		SAXParserFactory factorys = SAXParserFactory.newInstance();
		PlistHandler plistHandler = new PlistHandler();
		try {
			SAXParser saxparser = factorys.newSAXParser();
			int resID = mgr2.getResourceID("countrybyname", "raw");
			InputStream in = mgr2.getContext().getResources().openRawResource(resID);
			saxparser.parse(in, plistHandler);
			in.close();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.map_countryname=plistHandler.getMapResult();
		PlistHandler plistHandler1 = new PlistHandler();
		try {
			SAXParser saxparser = factorys.newSAXParser();
			int resID = mgr2.getResourceID("countrybytelcode", "raw");
			InputStream in = mgr2.getContext().getResources().openRawResource(resID);
			saxparser.parse(in, plistHandler1);
			in.close();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.map_countrytelcode = plistHandler1.getMapResult();
	}

	
	/**
	 * Records which selector was opened last, so dealSelectorItem knows whether a chosen ID is a
	 * country or a gender.
	 */
	public static int select_current=0;
	public static final int SELECT_COUNTRY = 0;
	public static final int SELECT_GENDER = 1;
	
	/**
	 * For countries the chosen code is looked up in both maps, which selectCountry must have
	 * loaded; unknown codes pass null name and phone code.
	 */
	public void dealSelectorItem(String itemId){
		
		if(select_current==SELECT_COUNTRY){
			String name=(String)this.map_countryname.get(itemId);
			String telcode = (String)this.map_countrytelcode.get(itemId);
			android.util.Log.d("dealSelectorItem", name+" "+itemId+" "+telcode );
			this.selectCountryNative(name, itemId, telcode);
		}else if(select_current ==SELECT_GENDER){
			this.selectGenderNative(itemId);
		}
	}
	
	/**
	 * Loads the country maps if needed and shows one row per country, whose image is
	 * Flags/<code>.png and whose ID is the code.
	 */
	public void selectCountry(){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(map_countryname ==null || map_countrytelcode == null)
					loadCountry();
				ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
				Iterator iter = map_countryname.entrySet().iterator();
				while (iter.hasNext()) { 
					Map.Entry entry = (Map.Entry) iter.next(); 
				    String key = (String) entry.getKey(); 
				    String val = (String) entry.getValue();
				    
			        HashMap<String,Object> map=new HashMap<String, Object>();  
			        map.put("ItemImage", "Flags/"+key+".png");
			        map.put("ItemTitle", val);  
			        map.put("ItemId", key);  
			        list.add(map);
				}  
				slotsCasino.showSelectorTemplet(mgr2.getLocalizedString("Select Country"),list);
				select_current = SELECT_COUNTRY;
			}
		});
		
	}
	/**
	 * Gender rows come from a HashMap, so their display order is not the insertion order; images
	 * are the lower-cased key, for example "Male" gives "male.png".
	 */
	public void selectGender(){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
				HashMap<String,Object>map_gender=new HashMap<String, Object>();  
		        map_gender.put("Other", "Other");
		        map_gender.put("Female", "Female");  
		        map_gender.put("Male", "Male");  
		        Iterator<Map.Entry<String, Object>> iter = map_gender.entrySet().iterator(); 
		        while (iter.hasNext()) { 
		        	Map.Entry<String, Object> entry = iter.next(); 
				    String key = entry.getKey(); 
				    String val = (String) entry.getValue();
				    
				    HashMap<String,Object> map=new HashMap<String, Object>();  
				    map.put("ItemImage", key.toLowerCase()+".png");
				    map.put("ItemTitle", val);  
				    map.put("ItemId", key);  
				    list.add(map);
		        }
		        
		        slotsCasino.showSelectorTemplet(mgr2.getLocalizedString("Select Gender"),list);
		        select_current = SELECT_GENDER;
			}
		});
	}
	public native void selectCountryNative(String cname, String icode, String tcode);
	public native void selectGenderNative(String gender);
	
	
	public void requestCYIAPInfo(){
	}
	
	/**
	 * Logs available memory in KB (availMem >> 10, so 2097152 bytes gives 2048), the low-memory
	 * flag and the threshold below which the system counts as low on memory.
	 */
	public void displayBriefMemory() { 
	  
	  final ActivityManager activityManager = (ActivityManager) slotsCasino.getSystemService(Context.ACTIVITY_SERVICE); 
	  
	  final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); 
	  
	  activityManager.getMemoryInfo(info); 
	  
	  Log.i("memory", "系统剩余内存:" + (info.availMem >> 10) + "k");
	  Log.i("memory", "系统是否处于低内存运行："+info.lowMemory);
	  Log.i("memory", "当系统剩余内存低于"+info.threshold+"时就看成低内存运行");
	  
	}
	/**
	 * Returns the local path of the facebook user's icon, or null (and starts loading it) if it is not there yet.
	 */
	public String getFBImagePath(final String fbid){
		String path = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
		if(path==null||!(new File(path).exists())){
			this.slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
				}
			});
			path = null;
		}
		return path;
	}
	/**
	 * Step count for staggering profile requests; GetFbPlayerInfo_byId wraps it back to 0 after
	 * 20.
	 */
	public int countSort = 0;
	/**
	 * The player name is passed to native code on the GL thread.
	 */
	@Override
	public void setFbPlayerInfo(final String fid, final String name) {
		runOnGLThread(new Runnable() {
			public void run() {
				RACEgenPlayerNameNative(fid, name);
			}
		});
	}
	/**
	 * Spreads profile requests out in time: successive calls wait 0, 500, 1000 ms and so on up to
	 * 10000 ms, then the delay starts again from 0.
	 */
	public void GetFbPlayerInfo_byId(final String id){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {  
					public void run() {  
					    SNSFacebookHelper.getHelper().getUserProfile(id);  
					}  
				}, countSort*500);  
				
				countSort ++;
				if(countSort > 20)
					countSort=0;
			}
		});
	}
	
	/**
	 * Reads a json config file from the assets.
	 */
	public String getJsonString(String fileName,int s){
		// Returns null when mgr2 is not set yet or when the asset cannot be read; the s parameter
		// is not used.
		if(mgr2==null){
			return null;
		}
		String dataStr = mgr2.getFromAssets(fileName);
		if (dataStr==null) {
			android.util.Log.d("error", "getJsonString: "+fileName+" no found!");
			return null;
		}else{
			return dataStr;
		}
		
	}
	
	/**
	 * Only "DEC" is handled: Base64-decode, then DESUtil.DEC3decrypt with the key from the JNI
	 * helper; any other operation, or bad Base64, returns null.
	 */
	private String decryptOrEncrypt(String operation,String str){
		if(operation.equals("DEC")){
			byte[] key = SNSJNIHelper.getHelper().getDESKeyString();
			try {
				byte[] b = Base64.decode(str.getBytes());
				b = DESUtil.DEC3decrypt(b, key);
				return new String(b);
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Cache of decrypted payout strings keyed by machine ID as text, filled in one pass by
	 * readRemotePayout.
	 */
	private JSONObject dictPayout = new JSONObject();
	/**
	 * Returns the payout info of the given machine.
	 */
	public String readRemotePayout(int machineid) {
		// Once the cache has any entry the file is not read again; a machine missing from the
		// cache gives null.
		if(this.dictPayout.length()>0){
			String payout = this.dictPayout.optString(String.valueOf(machineid));
			if (payout!=null&&payout.length()>0){
				return payout;
			}else{
				return null;
			}
		}
		
		String payout = null;
		String path = mgr2.getItemImagePath();
		String file = path+"/slotsinfo.dat";
		String text = null;
		// The downloaded slotsinfo.dat in the item image folder takes precedence over the bundled
		// asset of the same name.
		if ( !new File(file).exists() ) {
			text = mgr2.getFromAssets("slotsinfo.dat");
		}else{
			text = SNSFileUtil.readTextFromFile(file);
		}
		if (text==null||text.length()==0) {
			return null;
		}
		// Each line has the form <machine id>|<encrypted text>; lines with any other number of
		// fields are skipped.
		String[] arr = text.split("\n");
		for(int i=0; i<arr.length; i++) {
			String[] arr2 = arr[i].split("[|]");
			if( arr2.length!=2 )
				continue;
			String encText = arr2[1];
			// The machine ID field must be an integer for each line that is parsed.
			int mid = Integer.parseInt(arr2[0]);
			String result = decryptOrEncrypt("DEC", encText);
			if (result!=null) {	// only digits, commas and colons are valid
				boolean isValid = true;
				for(int j=0; j<result.length(); j++) {
					char ch = result.charAt(j);
					if ((ch<'0'||ch>'9') && ch!=',' && ch!=':') {
						isValid = false;
						break;
					}
				}
				// Only lines that pass the character check are cached, and every valid line is
				// cached in this single pass, not just the requested machine.
				if (isValid) {
					try {
						this.dictPayout.putOpt(mid+"", result);
						if ( mid==machineid ) {
							payout = result;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return payout;
	}
	
	/**
	 * Base URL for the reward and race endpoints; paths are appended directly, so it must end with
	 * a slash.
	 */
	String serverUrl = "http://rewards.example/";
	/**
	 * Race requests by type: 1 join, 2 and 4 spin, 3 prizes, 5 apply, 6 list, 8 profile, 9 top
	 * three; each uses the encrypted wire format described at postVipInfo and passes the decoded
	 * reply to native code on the GL thread.
	 */
	public void Race_req(int requestType,double _win, String roomflag) {
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		JSONObject infoObj = new JSONObject();
		
		String uid = mgr2.getCurrentUserID();
		String bet = RACEgetBetNative();
		String __type="99";
		String win = "0";
		// Only type 2 sends the given win; type 4 posts to the same spin endpoint with win "0".
		if(requestType==2){
			win = ""+_win;
		}
		this.mgr2.getGameDataListener().getExtraInfoInt("totalPay");
		try {
			if(requestType==1){
				infoObj.put("uid", uid);
				String fid = SNSFacebookHelper.getHelper().getFacebookUid();
				if(fid == null || fid.length() == 0)
					fid = "0";
				infoObj.put("fid", fid);
				infoObj.put("type", __type);
			}else if(requestType==2){//spin
				infoObj.put("uid", uid);
				infoObj.put("bet", ""+bet);
				infoObj.put("win", win);
				
			}else if (requestType==3){
				infoObj.put("uid", uid);
			}else if(requestType==4){
				infoObj.put("uid", uid);
				infoObj.put("win", win);
			}else if(requestType==5){
				infoObj.put("uid", uid);
				infoObj.put("flag", roomflag);
			}else if(requestType==8){
				infoObj.put("uid", uid);
			}else if(requestType==9){
				// Type 9 asks for the first three ranking entries.
				String off = "0";
				String lim = "3";
				infoObj.put("uid", uid);
				infoObj.put("offset", off);
				infoObj.put("limit", lim);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postStr = infoObj.toString();
		int usezip = 0;
		byte[] postData = postStr.getBytes();
		if(postStr.length()>2048){
			usezip = 1;
			postData = ZLibUtils.compress(postData);
		}
		final byte[] key = "DES_KEY_".getBytes();
		final byte[] iv = "DES_KEY_".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postData,key,iv);
		
		RequestParams params = new RequestParams();
		params.put("usezip", ""+usezip);
		params.put("data", Base64.encode(dataDES));
		
		
		// Join replies carry room status, expiry, member count, pool and two stage values plus a
		// rank list.
		if(requestType==1){	//join
			SNSHttpHelper.post( serverUrl+"hall/join", params, new AsyncHttpResponseHandler() {
		
				@Override
				public void onSuccess(String res) {
					if ( res==null || res.length()==0 || res.equals("failed") ) {
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(res);
						int usezip = contentJSN.optInt("usezip");
						String dataStr = contentJSN.optString("data");
						if (dataStr !=null && dataStr.length()>0) {
							byte[] d;
							if (1==usezip) {
						    	
						    	d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
							} else {
								d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
								
							}
							
							if (d.length>0) {
								String dataStr1 = new String(d);
								
								JSONObject o = new JSONObject(dataStr1);
								
								JSONObject json_room = o.optJSONObject("room");
								final int _sta = json_room.optInt("status");
								final int _overtime = json_room.optInt("expire");
								final int _menum = json_room.optInt("member");
								
								final int _stage1	=	o.optInt("stage1");
								final int _stage2	=	o.optInt("stage2");
								
								final double _pools = json_room.optDouble("pool");
								JSONObject json_rank = o.optJSONObject("rank");
								final JSONArray json_list = json_rank.optJSONArray("list");
								
								// Every listed player is passed on first; room state, join state 1
								// and the other-player clear are then applied, in that order.
								runOnGLThread(new Runnable() {
									public void run() {
										for(int i=0;i<json_list.length();i++){
											
											JSONObject obj = null;
											try {
												obj = json_list.getJSONObject(i);
											
											final String _fbid = obj.optString("fid");
											
											double _sco = obj.optDouble("score");
											String	_uid	=	obj.optString("uid");
											int _rank = obj.optInt("rank");
											// The current user's position in the list and rank are
											// passed separately so native code can mark the
											// player's own row.
											if(_uid.equals(mgr.getCurrentUserID())){
												RACEsetSelfIndexNative(i, _rank);
											}
											String _fbIconPath;
											// An ID shorter than two characters counts as no
											// Facebook user and gets the placeholder icon "0".
											if(_fbid == null || _fbid.length() < 2){
												_fbIconPath = "0";
											}else{
												slotsCasino.runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														SNSFacebookHelper.getHelper().loadFacebookIcon(_fbid);
													}
												});
												
												_fbIconPath = SNSFacebookHelper.getHelper().getFacebookIconPath(_fbid);
												// Reduces the icon path to a path relative to the
												// remote folder, so "<folder>/123.jpg" becomes
												// "123.jpg".
												_fbIconPath = _fbIconPath.substring(getRemoteFolderPath().length()+1);

											}

											// The player's own name comes from the logged-in
											// Facebook account and others are looked up by ID; an
											// empty name becomes "0".
											String _fbPlayName = _uid.equals(mgr.getCurrentUserID()) ? SNSFacebookHelper.getHelper().getFacebookName() : SNSFacebookHelper.getHelper().getFBNameWithId(_fbid);
											if(_fbPlayName == null || _fbPlayName.length() == 0)
												_fbPlayName = "0";
											
											int userid=0;
											if(_uid!=null && _uid.length()>0) {
												userid	=	Integer.parseInt(_uid);
											}
											RACEgenOtherPlayerNative(_sco, _rank, _fbid, _fbIconPath, _fbPlayName,userid);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										RACEsetJoinStartNative(_sta, _overtime, _menum, _pools,_stage1,_stage2);
										RACEsetJoinStateByTypeNative(1,"");
										RACEclearOtherPlayersNative();

									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable e, String content) {
					e.printStackTrace();
				}
			});
		} else if(requestType==2||requestType==4){//spin
			// Spin replies update room state; a non-empty room flag sets join state 2 before the
			// other-player list is cleared and rebuilt.
			SNSHttpHelper.post( serverUrl+"hall/spin", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String res) {
					if ( res==null || res.length()==0 || res.equals("failed") ) {
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(res);
						int usezip = contentJSN.optInt("usezip");
						String dataStr = contentJSN.optString("data");
						if (dataStr !=null && dataStr.length()>0) {
							byte[] d;
							if (1==usezip) {
								d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
							} else {
								d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
							}
							if (d.length>0) {
								String dataStr1 = new String(d);
								
								final JSONObject o = new JSONObject(dataStr1);
								JSONObject json_room = o.optJSONObject("room");
								
								final int _sta = json_room.optInt("status");
								final int _overtime =		json_room.optInt("expire");
								final int	_menum = json_room.optInt("member");
								
								final String _flag	=	json_room.optString("flag");
								final double _pools = json_room.optDouble("pool");
								
								runOnGLThread(new Runnable() {
									public void run() {
										RACEsetJoinStartNative2(_sta,_overtime,_menum,_pools);
										if(_flag!=null && _flag.length()>0) {
											RACEsetJoinStateByTypeNative(2,_flag);
										}
										
										RACEclearOtherPlayersNative();
										JSONArray json_list = o.optJSONObject("rank").optJSONArray("list");
										
										for(int i=0;i<json_list.length();i++){
											
											JSONObject obj = null;
											try {
												obj = json_list.getJSONObject(i);
											
											final String _fbid = obj.optString("fid");
										
											double _sco = obj.optDouble("score");
											String	_uid	=	obj.optString("uid");
											int _rank = obj.optInt("rank");
											if(_uid.equals(mgr.getCurrentUserID())){
												RACEsetSelfIndexNative(i, _rank);
											}
											String _fbIconPath;
											if(_fbid == null || _fbid.length() < 2){
												_fbIconPath = "0";
											}else{
												slotsCasino.runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														SNSFacebookHelper.getHelper().loadFacebookIcon(_fbid);
													}
												});
												
												_fbIconPath = SNSFacebookHelper.getHelper().getFacebookIconPath(_fbid);
												_fbIconPath = _fbIconPath.substring(getRemoteFolderPath().length()+1);

											}

											String _fbPlayName = _uid.equals(mgr.getCurrentUserID()) ? SNSFacebookHelper.getHelper().getFacebookName() : SNSFacebookHelper.getHelper().getFBNameWithId(_fbid);
											if(_fbPlayName == null || _fbPlayName.length() == 0)
												_fbPlayName = "0";
											
											int userid=0;
											if(_uid!=null && _uid.length()>0) {
												userid	=	Integer.parseInt(_uid);
											}
											RACEgenOtherPlayerNative(_sco, _rank, _fbid, _fbIconPath, _fbPlayName,userid);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
										
										
									}
								});
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A failed spin request sets native reward state 3 on the GL thread.
				@Override
				public void onFailure(Throwable e, String content) {
					e.printStackTrace();
					runOnGLThread(new Runnable() {
						public void run() {
							NBsetRewardEnable2Native(3);
						}
					});
				}
			});	
	}else if(requestType==3){
		// hall/reward replies map rank keys to prize amounts; the keys must be integers, and the
		// prize list is re-arranged after each one is added.
		SNSHttpHelper.post( serverUrl+"hall/reward", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String jsonstr = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									try {
										RACEclearPrizeInfosNative();
										
										JSONObject o = new JSONObject(jsonstr);
										JSONObject json_list = o.optJSONObject("list");
										
										Iterator<String> it = json_list.keys();
										while(it.hasNext()){
											String key = it.next();
											double val = json_list.optDouble(key);
									RACEgenPrizeInfoNative(Integer.parseInt(key),val);
									RACEreArrPrizeInfoNative();
										}
										
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}else if(requestType==5){
	
		// hall/apply replies report the reward; native code is told 4 was received, the race state
		// is set to 3 and the reward number is shown.
		SNSHttpHelper.post( serverUrl+"hall/apply", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String dataStr2 = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									
									try {
										NBreceiveNative(4);
										JSONObject o = new JSONObject(dataStr2);
										final double reward = o.optDouble("reward");
										RACEsetInRaceGameStateNative(3);
										RACEsetRoomInfoBigNumberNative(reward);
										
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
		
	}else if(requestType==6){
		
		SNSHttpHelper.post( serverUrl+"reward/gets", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String dataStr2 = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									try {
										
										JSONObject o = new JSONObject(dataStr2);
										JSONArray json_list = o.optJSONArray("list");
										
										if(json_list !=null){
										for(int i=0;i<json_list.length();i++){
											
											JSONObject o2 = json_list.getJSONObject(i);
											
											String name = o2.optString("content");
											int _reward = o2.optInt("reward");
											int _state = o2.optInt("status");
									setBuyCardListNative(_reward,name,_state);
										}
									// NBreceiveNative(6) is sent only when the reply contains a
									// list.
									NBreceiveNative( 6);
										}
										
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	
	}else if(requestType==8){
		// info/get replies fill native VIP profile fields: name, gender as an int, email and
		// country.
		SNSHttpHelper.post( serverUrl+"info/get", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String dataStr2 = new String(d);
							runOnGLThread(new Runnable() {
								public void run() {
									
									try {
										JSONObject o = new JSONObject(dataStr2);
										String country = o.optString("country");
										String email = o.optString("email");
										int gender = o.optInt("gender");
										String name = o.optString("name");
										VIPsetVipFromSeverGetInfoNative(name,gender,email,country);
										
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	
		
	}else if(requestType==9){
		// hall/rank replies rebuild the top-three list: it is cleared first, then each entry is
		// added with the same icon and name rules as the join reply.
		SNSHttpHelper.post( serverUrl+"hall/rank", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String res) {
				if ( res==null || res.length()==0 || res.equals("failed") ) {
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(res);
					int usezip = contentJSN.optInt("usezip");
					String dataStr = contentJSN.optString("data");
					if (dataStr !=null && dataStr.length()>0) {
						byte[] d;
						if (1==usezip) {
							d = ZLibUtils.decompress( DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv));
						} else {
							d = DESUtil.CBCDecrypt(Base64.decode(dataStr), key, iv);
						}
						if (d.length>0) {
							final String dataStr2 = new String(d);
							
							final JSONObject o = new JSONObject(dataStr2);
							runOnGLThread(new Runnable() {
								public void run() {
									JSONArray json_list = o.optJSONArray("list");
									RACEclearPlayerTop3InfosNative();
									if(json_list!=null){
									for(int i=0;i<json_list.length();i++){
										
										JSONObject obj;
										try {
											obj = json_list.getJSONObject(i);
										
										final String _fbid = obj.optString("fid");
										double _sco = obj.optDouble("score");
										String	_uid	=	obj.optString("uid");
										int _rank = obj.optInt("rank");
										
										String _fbIconPath;
										if(_fbid == null || _fbid.length() < 2){
											_fbIconPath = "0";
										}else{
											slotsCasino.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													SNSFacebookHelper.getHelper().loadFacebookIcon(_fbid);
												}
											});
											
											_fbIconPath = SNSFacebookHelper.getHelper().getFacebookIconPath(_fbid);
											_fbIconPath = _fbIconPath.substring(getRemoteFolderPath().length()+1);
										}
										String _fbPlayName = _uid.equals(mgr.getCurrentUserID()) ? SNSFacebookHelper.getHelper().getFacebookName() : SNSFacebookHelper.getHelper().getFBNameWithId(_fbid);
										if(_fbPlayName == null || _fbPlayName.length() == 0)
											_fbPlayName = "0";
										
										int userid=0;
										if(_uid!=null && _uid.length()>0) {
											userid	=	Integer.parseInt(_uid);
										}
										RACEgenPlayerTop3InfosNative(_sco, _rank, _fbid, _fbIconPath, _fbPlayName,userid);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}
	
}

	
	//facebook
	
	public void onFacebookCallback(String notifyname,String jsonstr) {
		// Hands the notification name and JSON payload to FBOperationHelper's invite-friends
		// callback.
		FBOperationHelper.getHelper().onGetInviteFriends(notifyname, jsonstr);
	}

	// friends to invite
	public void  getInviteFriends(final String notifyname){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getInviteFriends(notifyname);
			}
		});
	}
	/**
	 * Expects a JSON object with a friendsList array; bad JSON or an empty list returns without
	 * sending.
	 */
	public void inviteFriends(final String notifyname,final String friendsList){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(friendsList);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				JSONArray ary = object.optJSONArray("friendsList");
				if(ary.length() == 0)
					return;
				// The request type is set before sending, because the same sendFaceBookGift call
				// serves both invites and gifts.
				FBOperationHelper.getHelper().m_requestType = FBOperationHelper.kFacebookReqTypeInvite;
				FBOperationHelper.getHelper().sendFaceBookGift(notifyname, ary);
			}
		});
	}
	// friends who use the app
	public void getFriends(final String notifyname){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getFriends(notifyname);
			}
		});
	}
	// all friends
	public void getAllFriends(final String notifyname){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getAllFriends(notifyname);
			}
		});
	}

	public void getCanSendGiftFriends(final String notifyname){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getCanSendGiftFriends(notifyname);
			}
		});
	}

	/**
	 * Same flow as inviteFriends, but with the gift request type.
	 */
	public void sendGiftFriends(final String notifyname,final String friendsList){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(friendsList);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				JSONArray ary = object.optJSONArray("friendsList");
				if(ary.length() == 0)
					return;
				FBOperationHelper.getHelper().m_requestType = FBOperationHelper.kFacebookReqTypeGift;
				FBOperationHelper.getHelper().sendFaceBookGift(notifyname, ary);
			}
		});
	}
	
	// friends whose gifts were received
	public void getreceiveGiftFriends(final String notifyname){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getReceiveGiftFriends(notifyname);
			}
		});
	}
	public void takeGiftFriends(final String notifyname,final String msgid){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().takeGiftFriends(notifyname,msgid);
			}
		});
	}
	
	public int getNoPlayGamedNum(){
		return FBOperationHelper.getHelper().getNoPlayGamedNum();
	}
	
	public int getGiftNum(){
		return FBOperationHelper.getHelper().getGiftNum();
	}
	
	public int getInvitedNum(){
		return FBOperationHelper.getHelper().getInvitedNum();
	}
	
	public void getUserCoins(String notifyname,String ids){
		FBOperationHelper.getHelper().getUserCoins(notifyname,ids);
	}

	@Override
	public void onJoinVoiChannel(boolean isSuccess) {
		
	}

	@Override
	public void onVoiMuteStateChanged(boolean muted) {
		
	}

	@Override
	public void onExitChannel(boolean succ) {
		
	}
	public void onClickVoiLogin(){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override		
			public void run() {
					
			}
		});
	}
	
	public void onClickVoiPlay(){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override		
			public void run() {
	
			}
		});
	}
	
	public void stopVoiPlay(){
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override		
			public void run() {
			
			}
		});
	}
		
	public void exitChannel() {
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}
		
	public native void onStartTalkingNative(boolean succ);

	@Override
	public native void receiveVoiceNative(String userID, String file, int ms);

	@Override
	public native void sendVoiceNative(String path, int ms);

	@Override
	public native void voiceTooShortNative();

	/**
	 * Unlike the other voice-channel calls, login runs on the caller's thread.
	 */
	public void loginYY(final String userCode) {
		SNSVoiChannelHelper.getHelper().login(userCode);
	}
	public void enterRoomYY(final String roomName) {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSVoiChannelHelper.getHelper().enterRoom(roomName);
			}
		});
	}
	public void leaveRoomYY() {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSVoiChannelHelper.getHelper().leaveRoom();
			}
		});
	}
	public void startTalkYY(final int maxSecond) {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSVoiChannelHelper.getHelper().startTalk(maxSecond);
			}
		});
	}
	public void stopTalkYY(final int mode) {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSVoiChannelHelper.getHelper().stopTalk(mode);
			}
		});
	}
	public void playMessageYY(final String voiceID) {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSVoiChannelHelper.getHelper().playMessage(voiceID);
			}
		});
	}
	public void stopMessageYY() {
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSVoiChannelHelper.getHelper().stopMessage();
			}
		});
	}
	
	public boolean getMediaStatusYY(){
		return SNSVoiChannelHelper.getHelper().getMediaStatus();
	}
	
	public int getNewNoticeCount() {
		return SNSPromotionViewController.getController().getNewNoticeCount();
	}
	
	public void showNoticePopup() {
		this.slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slotsCasino.startPromptPopupWindow();
			}
		});
	}
	
	
	public String getDeviceCountry(){
		return mgr2.getOriginalCountryCode();
	}
	/**
	 * Posts session spin statistics with device, user and version fields and an MD5 signature; the
	 * server reply is only logged.
	 */
	public void sendSessionSpinStat() {
		RequestParams params = new RequestParams();
		
		String appID = this.mgr2.getKTopStatAppID();
		String mac = this.mgr2.getLocalMacAddress();
		String uid = this.mgr2.getCurrentUserID();
		long time = new Date().getTime()/1000;
		String ver = this.mgr2.getPackageVersion();
		String subid =  this.mgr2.getSubAppID();
		String packageid = this.mgr2.getPackageID();
		
		String statData = getSessionStatNative();
		String statData2 = getStatExportDataNative();
		
		// Null native statistics become empty strings so the signature and the parameters stay
		// well-formed.
		if (statData==null) {
			statData="";
		}
		if (statData2==null) {
			statData2="";
		}
		
		// The signature input joins mac, time, uid, version, a fixed string and the session stats
		// with dashes, in that order; changing the order or fields changes the signature.
		String secretStr = String.format("%s-%s-%s-%s-%s-%s",mac, time, uid, ver, "STAT_SECRET", statData );
		String sig = MD5Util.getMD5String(secretStr);
		
		params.put("appID", appID );
		params.put("spinStat", statData );
		params.put("spinStat2", statData2 );
		params.put("hmac", mac );
		params.put("time", ""+time );
		params.put("isTestUser", "0" );
		params.put("userID", uid );
		params.put("clientVer", ver );
		params.put("subID", subid );
		params.put("osType", "0" );
		params.put("osVer", "0" );
		params.put("package", packageid );
		params.put("sig", sig );
		
		SNSHttpHelper.post( "http://stats.example/api/statSpin.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				mgr2.logErrorInfo(content);
			}
		});
	}

	/**
	 * Queues the runnable on the Cocos2d-x GL thread.
	 */
	@Override
	public void runOnGLThread(Runnable obj) {
		Cocos2dxHelper.runOnGLThread(obj);
	}

	/**
	 * Needs slotsCasino set, as every UI-thread helper here does.
	 */
	@Override
	public void runOnUIThread(Runnable obj) {
		this.slotsCasino.runOnUiThread(obj);
	}

	/**
	 * Only delegates when a game activity is set.
	 */
	public void onBackPressed(){
		if (this.slotsCasino!=null){
			this.slotsCasino.onBackPressed();
		}
	}

}
