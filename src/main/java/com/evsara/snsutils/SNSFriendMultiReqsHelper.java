/*
 * Builds and sends the game's social server requests and keeps the friend list and in-game message
 * inbox those requests depend on. start picks one of three paths by branch_cn. startcn and
 * startkor wrap a JSON body as Base64 of DES-encrypted, optionally zlib-compressed bytes and post
 * it to fixed servers. starten posts plain form fields with the Facebook access token to the
 * kFacebookRequestLink URL. Finished HTTP calls report back through
 * SNSFriendMultiListenner.onRequestFinished with errno 0 or 1. _facebookFriends is filled by
 * onFacebookGetFrds and read by requests, the friend picker and name lookups, while _loadingFlags
 * keeps one request per type in flight on the kor (except DeleteMsg) and en paths.
 */
package com.evsara.snsutils;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSFriendMultiReqsHelper implements SNSFacebookFriendListener{
	static final String tag = "SNSFriendMultiReqsHelper";
	/**
	 * DES key for the cn path; startcn passes its bytes as both the CBC key and the IV, so the
	 * server must use the same value for both directions.
	 */
	private String cryptkey = "KEY_CN01";
	/**
	 * Same role as cryptkey but for startkor's requests and replies; each path decrypts only with
	 * its own key.
	 */
	private String cryptkey_kor = "KEY_KR01";
	SNSConfigManager mgr = null;
	/**
	 * Friend list replaced as a whole by onFacebookGetFrds. Facebook entries carry id, name and a
	 * boolean installed, while kor entries carry user_id, nickname and installed as 1, so each
	 * reader picks the fields of its own path.
	 */
	JSONArray _facebookFriends = null;
	/**
	 * In-flight markers keyed by the type number as a string, e.g. "9" for kPostType_SendMsg; set
	 * when a post is queued and cleared in its HTTP callback.
	 */
	JSONObject _loadingFlags = new JSONObject();
	/**
	 * Receives the friends ticked in the picker and opens one Facebook request dialog addressed to
	 * all of them. A null or empty selection does nothing, and userdata must be a FacebookReqType
	 * or the cast throws.
	 */
	SNSFBFriendListListener friendListCallback = new SNSFBFriendListListener() {
		@Override
		public void onSendButtonClicked(String[] facebookids, Object userdata) {
			if(facebookids == null || facebookids.length == 0)
			{
				return;
			}
			FacebookReqType reqType = (FacebookReqType) userdata;
			// Joins the ids with commas, e.g. ["11","22"] becomes "11,22", the form the dialog's
			// to field takes for several recipients.
			String checkedList = "";
			for (int i = 0; i < facebookids.length; i++) {
				String value = facebookids[i];
				if(i != 0)
					checkedList += ",";
				checkedList += value;
			}
        	Bundle params = new Bundle();
        	params.putString("to", checkedList);
			// The data value tags the request kind; getMessageCallback reads data back from
			// received requests and skips those marked invite.
			if(reqType == FacebookReqType.kFBType_Invite)
			{
				params.putString("data", "invite");
				params.putString("title", "Invite");
				params.putString("message", mgr.getLocalizedString("kFacebookInviteMessage", "Can you rescue the jellies? Try Jelly Mania now!"));
			}
			else if(reqType == FacebookReqType.kFBType_need)
			{
				params.putString("data", "need");
				params.putString("title", "Ask for lives");
				params.putString("message", mgr.getLocalizedString("kFacebookNeedGiftMessage", "Ask your friends for help!"));
			}
			else if(reqType == FacebookReqType.kFBType_Gift)
			{
				params.putString("data", "gift");
				params.putString("title", "Send lives");
				params.putString("message", mgr.getLocalizedString("kFacebookSendGiftMessage", "I'm giving you 1 life in Jelly Mania, have fun! "));
			}
			mgr.logErrorInfo("invite params:" + params.toString());
	        WebDialog requestsDialog = (
	        		new WebDialog.RequestsDialogBuilder(mgr.getContext(),
	        				Session.getActiveSession(), params))
	        		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
	        			@Override
	        			public void onComplete(Bundle values,
	        					FacebookException error) {
	        				// An error means the dialog failed or was closed. A result without a
	        				// request id is also treated as cancelled, so only a returned id
	        				// counts as sent.
	        				if (error != null) {
	       					if (error instanceof FacebookOperationCanceledException) {
	       						Toast.makeText(mgr.getContext().getApplicationContext(), 
	       								"Request cancelled", Toast.LENGTH_SHORT).show();
	       					} else {
	       						Toast.makeText(mgr.getContext().getApplicationContext(), 
	       								"Network Error", Toast.LENGTH_SHORT).show();
	       					}
	       				} else {
	       					final String requestId = values.getString("request");
	       					if (requestId != null) {
	       						Toast.makeText(mgr.getContext().getApplicationContext(), 
	       								"Request sent",  Toast.LENGTH_SHORT).show();
	       					} else {
	       						Toast.makeText(mgr.getContext().getApplicationContext(), 
	       								"Request cancelled", Toast.LENGTH_SHORT).show();
	       					}
	       				}   
	        			}
	
	        		})
	        		.build();
	        requestsDialog.show();
		}
	};
	/**
	 * Turns a fetched message array into inbox entries on the GL thread. getFBMsgs hands it to
	 * SNSFacebookHelper.getAppMessage, and startkor calls it directly with the list from a
	 * kPostType_SyncMsg reply. For that reason the ko path reads fid/type/name, and the other path
	 * reads Facebook request fields.
	 */
	SNSFBFuncCallback getMessageCallback = new SNSFBFuncCallback() {
		@Override
		public void onFuncCompleted(Object result, Object userData) {
			final JSONArray res = (JSONArray) result;
			final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			mgr.getGameDataListener().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The UI flag is set before the null check, so a null result still marks the
					// inbox empty, but only a non-null array clears and refills the list.
					if(res == null || res.length() == 0)
					{
						mgr.getGameDataListener().updateMessageUI(false);
					}
					else {
						mgr.getGameDataListener().updateMessageUI(true);
					}
					if(res == null)
						return;
					mgr.getGameDataListener().clearFBMessage();
					String language = mgr.getGameDataListener().getLanguageCode();
					// For ko entries, type 1 is shown as a gift and any other value as a need. A
					// blank name falls back to the nickname found in _facebookFriends, which may
					// itself be null or empty.
					if(language.equals("ko"))
					{
						for (int i = 0; i < res.length(); i++) {
							JSONObject dic;
							try {
								dic = (JSONObject) res.get(i);
								String uidStr = dic.optString("fid");
								int type = dic.optInt("type");
								String nameStr = dic.optString("name");
								if(nameStr == null || nameStr.length() == 0)
									nameStr = getKakaoNameWithId(uidStr);
								mgr.getGameDataListener().addFBMessage(null, uidStr, type == 1?"gift":"need", null, nameStr);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
					else {
						// tmpdic counts the entries accepted per sender in this batch. It is
						// seeded from today's checked count for the data type of that sender's
						// first accepted message, so at most 5 show. Example: with 3 checked
						// today, the first message gets count 4, the second 5, and the third
						// reaches 6 and is skipped.
						JSONObject tmpdic = new JSONObject();
						for (int i = 0; i < res.length(); i++) {
							JSONObject dic;
							try {
								dic = (JSONObject) res.get(i);
								String uidStr = dic.optString("sender_uid");
								String dataStr = dic.optString("data");
								//skip invites
								if(dataStr.equals("invite"))
									continue;
								// A sender whose messages of this data type were checked 5 or more
								// times today is skipped outright.
								int checkedToday = getFBMsgOneUserCheckedToday(uidStr, dataStr);
								if(checkedToday >= 5)
									continue;
								//每个发送者最多显示5条
								int count = tmpdic.optInt(uidStr);
								if(count == 0)
									count = checkedToday+1;
								else
									count += 1;
								if(count > 5)
									continue;
								tmpdic.put(uidStr, count);
								String msgid = dic.optString("request_id");
								String message = dic.optString("message");
								// Names come from SNSFacebookHelper's cache, and a sender it
								// cannot name is dropped by the check below.
								String name = SNSFacebookHelper.getHelper().getFBNameWithId(uidStr);
								if(name == null || uidStr == null || dataStr == null || message == null)
									continue;
								mgr.getGameDataListener().addFBMessage(msgid, uidStr, dataStr, message, name);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	};
    /**
     * Single shared instance, created on the first getHelper call.
     */
    static private SNSFriendMultiReqsHelper s_helper = null;
    /**
     * Handler() binds to the Looper of the thread that constructs the helper, so the first
     * getHelper call must come from a Looper thread. getFBMsgs uses this handler for its 30-second
     * polling.
     */
    Handler handler = new Handler();
    public SNSFriendMultiReqsHelper()
    {
    	mgr = SNSConfigManager.getConfigManager();
    }
    
    public static SNSFriendMultiReqsHelper getHelper()
    {
    	if(s_helper == null)
    		s_helper = new SNSFriendMultiReqsHelper();
    	return s_helper;
    }
	/**
	 * Dispatches by branch_cn. A value of 1 runs startcn at once. A value of 2 needs a kakao uid,
	 * either stored or taken from SNSKakaoHelper's backup. Any other value needs a Facebook token
	 * and the kFacebookRequestLink setting. For 2 and the default, the work is posted to the UI
	 * thread, so true only means these checks passed; a later refusal inside startkor or starten,
	 * such as a busy type, never reaches the caller.
	 */
	public boolean start(int reqId,int type,String userData,int branch_cn, SNSFriendMultiListenner listnr)
	{
		if (branch_cn==1) {
			return startcn(reqId, type, userData,branch_cn, listnr);
		}else if(branch_cn==2){
			final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			String uid = mgr.getNSDefaultValue("kakaouid");
			if(uid == null || uid.length() == 0)
			{
				uid = (String)SNSConfigManager.callPluginMethod("SNSKakaoHelper",
						"getHelper", "getKakaoBackupUid");
			}
			if(uid == null || uid.length() == 0)
				return false;
			mgr.getGameDataListener().runOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					startkor(reqId, type, userData,branch_cn, listnr);					
				}
			});
			return true;
		}
		else
		{
			String fbToken = SNSFacebookHelper.getHelper().getAccessToken();
			if(fbToken == null)
				return false;
			final String urlStr = mgr.getSystemInfoValue("kFacebookRequestLink");
			if (urlStr == null) {
				mgr.logErrorInfo("kFacebookRequestLink not set...");
				return false;
			}
			mgr.getGameDataListener().runOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					starten(reqId, type, userData,branch_cn, listnr);					
				}
			});
			return true;
		}
	}
	/**
	 * Builds the cn body from the current user id plus fields chosen by type, then encrypts and
	 * posts it. It returns false without contacting the server when the id is 0 or a required
	 * input is missing. The listener later gets errno 0 with the decrypted reply text, or 1 on
	 * HTTP failure, an empty data field or an undecodable reply. Types without a case post only
	 * uid to the bare base URL.
	 */
	private boolean startcn(int reqId,int type,String userData,int branch_cn, final SNSFriendMultiListenner listnr)
	{
		String urlStr = "http://cn-server.example";
		// A current user id of "0" means there is no account yet, so nothing is sent.
		int uid = Integer.valueOf(mgr.getCurrentUserID()).intValue();
		if (uid == 0) {
			return false;
		}
		JSONObject mdic = new JSONObject();
		try {
			mdic.put("uid", mgr.getCurrentUserID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (type) {
		case SNSFriendMultiReqsHelper.kPostType_SyncInfo:
			{
				int userIcon = mgr.getGameDataListener().getUserIcon();
				String uid1 = mgr.getGameDataListener().getUID();
				String userName = mgr.getGameDataListener().getUserName();
				// Falls back to the game uid when no user name is set, so the name field is always
				// filled.
				if (userName==null) {
					userName = uid1;
				}
				String iconStr = String.format("%d", userIcon);
				urlStr = urlStr+"/info/sync/";
				try {
					mdic.put("icon", iconStr);
					mdic.put("name", userName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		case SNSFriendMultiReqsHelper.kPostType_AddFriend:
			{
				urlStr = urlStr+"/friend/add/";
				if (userData ==null) {
					return false;
				}
				try {
					mdic.put("target", userData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		case SNSFriendMultiReqsHelper.kPostType_InviteFriend:
			{
				urlStr = urlStr+"/friend/add/";
				if (userData ==null) {
					return false;
				}
				try {
					mdic.put("target", userData);
					// Invite uses the same endpoint as add friend; only isnew set to "1" tells
					// them apart.
					mdic.put("isnew","1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		case SNSFriendMultiReqsHelper.kPostType_SyncData:
			{
				urlStr = urlStr + "/archive/sync";
				String saveStr = mgr.getGameDataListener().exportToString();
				// Save strings under 3 characters count as empty and are not uploaded; the rest
				// pass through stripHashFromSaveData first.
				if (saveStr == null || saveStr.length() < 3)
				{
					return false;
				}
				saveStr = mgr.stripHashFromSaveData(saveStr);
				try {
					mdic.put("gamedata", saveStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		case SNSFriendMultiReqsHelper.kPostType_SyncFrdData:
			{
				urlStr = urlStr + "/archive/friends";
				break;
			}
		case SNSFriendMultiReqsHelper.kPostType_SyncLevelRank:
			{
				urlStr = urlStr + "/archive/friends_detail";
				try {
					mdic.put("key", userData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		default:
			break;
		}
		Log.i(tag,"URL:"+urlStr);
		Log.i(tag,"POST:"+mdic.toString());
		boolean usezip = false;
		String postStr = mdic.toString();
		// Bodies over 2048 characters are zlib-compressed before encryption and sent with usezip
		// "1", so the server inflates after decrypting; shorter bodies go uncompressed with usezip
		// "0".
		if (postStr.length()>2048) {
			usezip = true;
			byte[] zipbytes = ZLibUtils.compress(postStr.getBytes());
			byte[] encrypted = DESUtil.CBCEncrypt(zipbytes, cryptkey.getBytes(),cryptkey.getBytes());
			postStr = Base64.encode(encrypted);

		}else{
			byte[] b = DESUtil.CBCEncrypt(postStr.getBytes(),cryptkey.getBytes(),cryptkey.getBytes());
			postStr = Base64.encode(b);

		}
		RequestParams params = new RequestParams();
		params.put("data", postStr);
		params.put("usezip", usezip?"1":"0");
		SNSHttpHelper.post(urlStr, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				listnr.onRequestFinished(1, reqId, null);
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject resp = new JSONObject(response);
					// The reply mirrors the request format: data is Base64 of the ciphertext, and
					// usezip, read here as a boolean, says whether to inflate after decrypting.
					boolean usezip = resp.optBoolean("usezip");
					String dataStr = resp.optString("data");
					if (dataStr == null || dataStr.length() <= 0) {
						listnr.onRequestFinished(1, reqId, null);
						return;
					}
					byte[] data = DESUtil.CBCDecrypt(Base64.decode(dataStr.getBytes()),cryptkey.getBytes(),cryptkey.getBytes());
					if (usezip) {
						data = ZLibUtils.decompress(data);
					}
					String dataStr1 = new String(data);
					Log.i(tag,type+" dataStr:"+dataStr1);
					listnr.onRequestFinished(0, reqId, dataStr1);	
				} catch (JSONException e) {
					e.printStackTrace();
					listnr.onRequestFinished(1, reqId, null);
				} catch (Base64DecoderException e) {
					e.printStackTrace();
					listnr.onRequestFinished(1, reqId, null);
				}


			}
		});

		return true;
	}
	/**
	 * Stores a type's in-flight marker in _loadingFlags, keyed by the decimal type number.
	 */
	private void setFlag(int type,boolean flag)
	{
		try {
			_loadingFlags.put(String.valueOf(type),flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds and posts a kor request for the stored or backup kakao uid. A type already in flight
	 * is refused unless it is DeleteMsg. A failed precondition clears the type's flag and returns
	 * false. The flag is set once the post is queued, and onFinished clears it again and applies
	 * per-type side effects before notifying the listener.
	 */
	private boolean startkor(int reqId,int type,String userData,int branch_cn, final SNSFriendMultiListenner listnr)
	{
		if (type !=SNSFriendMultiReqsHelper.kPostType_DeleteMsg && _loadingFlags.optBoolean(type+"")) {
			return false;
		}
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String urlStr = "http://kr-server.example/korea";
		String uid = mgr.getNSDefaultValue("kakaouid");
		if(uid == null || uid.length() == 0)
		{
			uid = (String)SNSConfigManager.callPluginMethod("SNSKakaoHelper",
					"getHelper", "getKakaoBackupUid");
		}
		if(uid == null || uid.length() == 0)
		{
			setFlag(type, false);
			return false;
		}
		JSONObject mdic = new JSONObject();
		try {
			mdic.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (type) {
			case SNSFriendMultiReqsHelper.kPostType_SyncOne:
			{
				urlStr = urlStr + "/archive/syncone";
				
				// userData is key~stars~highscore, e.g. "k~2~15400" gives key k, stars 2 and
				// highscore 15400; fewer than three parts throws.
				String[] list = userData.split("~");
				String key = list[0];
				String stars = list[1];
				int highscore = Integer.valueOf(list[2]);
				try {
					mdic.put("key", key);
					mdic.put("stars", Integer.valueOf(stars));
					mdic.put("highscore", Integer.valueOf(highscore));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_SendMsg:
			{
				urlStr = urlStr + "/message/send";
				// userData is fid-type, where fid may list several ids joined by commas, e.g.
				// "a,b-1" gives fid "a,b" and type 1. onFinished splits fid again to start each
				// recipient's send interval.
				String[] strs = userData.split("-");
				String fid = strs[0];
				int ktype = Integer.valueOf(strs[1]);
				try {
					mdic.put("fid", fid);
					mdic.put("type", ktype);
					mdic.put("name", mgr.getNSDefaultValue("kakaoname"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_BlockMsg:
			{
				urlStr = urlStr + "/info/setblock";
				// Asks for the opposite of the stored state: a stored 1 sends block false, and
				// anything else sends true. onFinished flips the stored value only on success.
				int value = mgr.getNSDefaultInt("kakaoblockedingame");
				try {
					mdic.put("block", value == 1 ? false : true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_SyncMsg:
			{
				urlStr = urlStr + "/message/sync";
				try {
					// A stamp of 0 from native code means none is kept yet, so the current time is
					// sent instead.
					int curtime = mgr.getGameDataListener().getKakaoMessageStampNative();
					if (curtime==0) {
						curtime = (int) mgr.getCurrentTime();
					}
					mdic.put("stamp", curtime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_CleanMsg:
			{
				urlStr = urlStr + "/message/clean";
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_DeleteMsg:
			{
				urlStr = urlStr + "/message/delete";
				String[] strs = userData.split("-");
				String fid = strs[0];
				int ktype = Integer.valueOf(strs[1]);
				try {
					mdic.put("fid", fid);
					mdic.put("type", ktype);
					mdic.put("name", mgr.getNSDefaultValue("kakaoname"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_SyncData:
			{
				urlStr = urlStr + "/archive/sync";
				String saveStr = mgr.getGameDataListener().loadSaveFileData();
				if (saveStr == null || saveStr.length() < 3)
				{
					setFlag(type, false);
					return false;
				}
				try {
					mdic.put("gamedata", saveStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_SyncFrdData:
			{
				urlStr = urlStr + "/archive/friends";
				//get frd data
				if (_facebookFriends == null || _facebookFriends.length() == 0) {
					SNSConfigManager.callPluginMethod("SNSKakaoHelper",
							"getHelper", "getAppFriends",this);
					mgr.logErrorInfo("postRequest - get all friend.");
					setFlag(type, false);
					return false;
				}
				String uidArray = "";
				int frdCount = 0;
				for (int i = 0; i < _facebookFriends.length(); i++) {
					JSONObject json = null;
					try {
						json = _facebookFriends.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only friends with installed equal to 1 are sent, as user ids joined by
					// commas, e.g. "u1,u3".
					boolean isApp = json.optInt("installed") == 1?true:false;
					if(!isApp)
						continue;
					String userId = json.optString("user_id");
					if(frdCount > 0)
						uidArray += ",";
					uidArray += userId;
					frdCount++;
				}
				try {
					mdic.put("friends", uidArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_SyncLevelRank:
			{
				// Unlike the friends case, an empty but non-null list passes this check and sends
				// an empty friends field.
				if (_facebookFriends == null) {
					SNSConfigManager.callPluginMethod("SNSKakaoHelper",
							"getHelper", "getAppFriends",this);
					mgr.logErrorInfo("postRequest - get all friend.");
					setFlag(type, false);
					return false;
				}
				urlStr = urlStr + "/archive/friends_detail";
				String uidArray = "";
				int frdCount = 0;
				for (int i = 0; i < _facebookFriends.length(); i++) {
					JSONObject json = null;
					try {
						json = _facebookFriends.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					boolean isApp = json.optInt("installed") == 1?true:false;
					if(!isApp)
						continue;
					String userId = json.optString("user_id");
					if(frdCount > 0)
						uidArray += ",";
					uidArray += userId;
					frdCount++;
				}
				try {
					mdic.put("friends", uidArray);
					mdic.put("key", userData);	 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_GetKakaoData:
			{
				urlStr = urlStr + "/archive/get";
				break;		
			}
			case SNSFriendMultiReqsHelper.kPostType_DeletKakaoData:
			{
				urlStr = urlStr + "/archive/delete";
				break;
			}
			default:
				break;
			}
			Log.i(tag,"URL:"+urlStr);
			Log.i(tag,"POST:"+mdic.toString());
			boolean usezip = false;
			String postStr = mdic.toString();
			// Same encoding and 2048-character threshold as startcn, but with cryptkey_kor.
			if (postStr.length()>2048) {
				usezip = true;
				byte[] zipbytes = ZLibUtils.compress(postStr.getBytes());
				byte[] encrypted = DESUtil.CBCEncrypt(zipbytes, cryptkey_kor.getBytes(),cryptkey_kor.getBytes());
				postStr = Base64.encode(encrypted);			
			}else{
				byte[] b = DESUtil.CBCEncrypt(postStr.getBytes(),cryptkey_kor.getBytes(),cryptkey_kor.getBytes());
				postStr = Base64.encode(b);
			}
			RequestParams params = new RequestParams();
			params.put("data", postStr);
			params.put("usezip", usezip?"1":"0");
			SNSHttpHelper.post(urlStr, params, new AsyncHttpResponseHandler(){
	
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					Log.i(tag,type+ " failure:" + errorResponse);
					onFinished(1,reqId,errorResponse);
				}
	
				@Override
				public void onSuccess(String response) {
					Log.i(tag,type+ " success:" + response);
					onFinished(0,reqId,response);
				}
				
				// Single completion path for both HTTP outcomes. On failure, response carries the
				// error text, which is never parsed because errno is 1.
				private void onFinished(int errno,int reqId,String response)
				{
					setFlag(type, false);
					if (type == SNSFriendMultiReqsHelper.kPostType_DeletKakaoData) {
						listnr.onRequestFinished(errno, reqId, null);
					}
					else if (type == SNSFriendMultiReqsHelper.kPostType_SendMsg) {
						// After a successful send, each recipient gets a 24-hour interval for this
						// message type; e.g. fid "a,b" records one entry for a and one for b.
						if (errno==0) {
							String[] strs = userData.split("-");
							String fid = strs[0];
							int ktype = Integer.valueOf(strs[1]);
							String[] ids = fid.split("\\,");
							for (int i = 0; i < ids.length; i++) {
								String id = ids[i];
								setSendMsgInterval(id, ktype);
							}
						}
						listnr.onRequestFinished(errno, reqId, null);
					}
					else if (type == SNSFriendMultiReqsHelper.kPostType_BlockMsg) {
						if (errno==0) {
							int value = mgr.getNSDefaultInt("kakaoblockedingame");
							mgr.setNSDefaultInt("kakaoblockedingame", value == 1 ? 0 : 1);
						}
						listnr.onRequestFinished(errno, reqId, null);
					}else {
						// DeleteMsg clears the message indicator whether or not the call
						// succeeded.
						if (type == SNSFriendMultiReqsHelper.kPostType_DeleteMsg) {
							mgr.getGameDataListener().runOnGLThread(new Runnable() {
								@Override
								public void run() {
									mgr.getGameDataListener().updateMessageUI(false);
								}
							});
						}
						if (errno == 0) {
							try {
								JSONObject resp = new JSONObject(response);
								// Here usezip is read as the integer 1, unlike startcn's boolean
								// read.
								boolean usezip = resp.optInt("usezip") == 1?true:false;
								String dataStr = resp.optString("data");
								if (dataStr != null && dataStr.length() > 0) {
									byte[] data = DESUtil.CBCDecrypt(Base64.decode(dataStr.getBytes()),cryptkey_kor.getBytes(),cryptkey_kor.getBytes());
									if (usezip) {
										data = ZLibUtils.decompress(data);
									}
									String dataStr1 = new String(data);
									Log.i(tag,type+" dataStr:"+dataStr1);
									if (type == SNSFriendMultiReqsHelper.kPostType_SyncMsg) {				
										JSONObject td = new JSONObject(dataStr1);
										JSONArray list = td.optJSONArray("list");
										getMessageCallback.onFuncCompleted(list,null);
										listnr.onRequestFinished(0, reqId, dataStr1);
									}
									else if (type == SNSFriendMultiReqsHelper.kPostType_GetKakaoData) {
										String dstr = null;
										try {
											JSONObject json = new JSONObject(dataStr1);
											dstr = json.optString("gamedata");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										boolean reloadLocalData = false;
										// A gamedata string of 3 characters or fewer leaves the
										// local save untouched, but SNSKakaoHelper is still told
										// the login succeeded.
										if(!reloadLocalData)
										{
											if(dstr != null && dstr.length() > 3)
											{
												// The downloaded save is written to the local file
												// and reloaded, and then the in-memory game data
												// string is cleared on the GL thread.
												mgr.getGameDataListener().saveToLocalFile(dstr);
												mgr.getGameDataListener().loadSaveData();
												mgr.getGameDataListener().runOnGLThread(new Runnable() {
													
													@Override
													public void run() {
														mgr.getGameDataListener().setGameDataStr(null);
														
													}
												});
											}
										}
										SNSConfigManager.callPluginMethod("SNSKakaoHelper",
												"getHelper", "onKakaoUserLoginSuccess");
										listnr.onRequestFinished(0, reqId, dataStr1);
									}else {
										listnr.onRequestFinished(0, reqId, dataStr1);
									}
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Base64DecoderException e) {
								e.printStackTrace();
							}
							
						}

						// Reached on HTTP failure, an empty data field, or a reply that cannot be
						// parsed or decoded. Only GetKakaoData also shows a dialog before errno 1
						// is reported.
						if(type == SNSFriendMultiReqsHelper.kPostType_GetKakaoData)
						{
							mgr.showDialog("", "서버에서 데이터를 받아오지 못했습니다. 다시 시도해 주세요.", "확인", null, null);
						}
						listnr.onRequestFinished(1, reqId, null);
					}
				}
			});
			// The type is marked in flight only after the post is queued, so any earlier return
			// false leaves it free.
			setFlag(type, true);
		return true;
	}

	/**
	 * The default interval is 24*60*60 = 86400 seconds.
	 */
	public void setSendMsgInterval(String fid,int type)
	{
		setSendMsgInterval(fid, type, 24*60*60);
	}
	/**
	 * Records when sending this type to fid is allowed again: the current time plus interval,
	 * under the key fid+"type"+type inside the kFBMsg preference. Example: now 1000 with the
	 * default interval stores 87400 under "abctype1" for fid abc and type 1. Other kFBMsg keys,
	 * including the daily check counters, are kept; stored JSON that cannot be parsed is replaced
	 * by a fresh object.
	 */
	public void setSendMsgInterval(String fid,int type,int interval)
	{
		int time = (int) mgr.getCurrentTime() + interval;
		String fbMsg = mgr.getNSDefaultValue("kFBMsg");
		JSONObject fbMsgDic = null;
		if (fbMsg!=null && fbMsg.length()!=0) {
			try {
				fbMsgDic = new JSONObject(fbMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (fbMsgDic==null) {
			fbMsgDic = new JSONObject();
		}
		try {
			fbMsgDic.put(fid+"type"+type, time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mgr.setNSDefaultValue("kFBMsg", fbMsgDic.toString());
	}
	/**
	 * Returns the stored allowed-again time for fid and type, or 0 when kFBMsg is empty, cannot be
	 * parsed or lacks that key.
	 */
	public int getSendMsgInterval(String fid,int type)
	{
		String fbMsg = mgr.getNSDefaultValue("kFBMsg");
		int i = 0;
		if (fbMsg!=null && fbMsg.length()!=0) {
			JSONObject fbMsgDic = null;
			try {
				fbMsgDic = new JSONObject(fbMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (fbMsgDic!=null) {
				i = fbMsgDic.optInt(fid+"type"+type);
			}
		}
		return i;
	}
	/**
	 * Posts token, uid and type-specific fields as plain form parameters to kFacebookRequestLink,
	 * which must end with a slash because paths are appended without one. Returns false while the
	 * type is in flight, without a token or link, or while the friend list is still missing.
	 */
	private boolean starten(int reqId,int type,String userData,int branch_cn, final SNSFriendMultiListenner listnr)
	{
		if (_loadingFlags.optBoolean(type+"",false)) {
			return false;
		}
		String fbToken = SNSFacebookHelper.getHelper().getAccessToken();
		if(fbToken == null)
			return false;
		String urlStr = mgr.getSystemInfoValue("kFacebookRequestLink");
		if (urlStr == null) {
			mgr.logErrorInfo("kFacebookRequestLink not set...");
			return false;
		}

		JSONObject mdic = new JSONObject();
		try {
			mdic.put("token", SNSFacebookHelper.getHelper().getAccessToken());
			mdic.put("uid", mgr.getCurrentUserID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (type) {
			case SNSFriendMultiReqsHelper.kPostType_SyncFrdData:	//同步朋友数据
			{
				urlStr = urlStr + "archive/friends";
				//get frd data
				if (_facebookFriends == null || _facebookFriends.length() == 0) {
					SNSFacebookHelper.getHelper().getAllFriends(this);
					mgr.logErrorInfo("postRequest - get all friend.");
					return false;
				}
				String uidArray = "";
				int frdCount = 0;
				for (int i = 0; i < _facebookFriends.length(); i++) {
					JSONObject json = null;
					try {
						json = _facebookFriends.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					boolean isApp = json.optBoolean("installed");
					if(!isApp)
						continue;
					String userId = json.optString("id");
					if(frdCount > 0)
						uidArray += ",";
					uidArray += userId;
					frdCount++;
				}
				try {
					mdic.put("friend_ids", uidArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case SNSFriendMultiReqsHelper.kPostType_SyncLevelRank:
			{
				//检测是否有朋友信息
				if (_facebookFriends == null || _facebookFriends.length() == 0) {
					SNSFacebookHelper.getHelper().getAllFriends(this);
					return false;
				}
				urlStr = urlStr + "archive/friends_detail";
				// The list starts with the player's own uid and frdCount starts at 1, so every
				// friend id gets a leading comma, e.g. "me,f1,f2".
				String uidArray = SNSFacebookHelper.getHelper().getFacebookUid();
				int frdCount = 1;
				for (int i = 0; i < _facebookFriends.length(); i++) {
					JSONObject json = null;
					try {
						json = _facebookFriends.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					boolean isApp = json.optBoolean("installed");
					if(!isApp)
						continue;
					String userId = json.optString("id");
					if(frdCount > 0)
						uidArray += ",";
					uidArray += userId;
					frdCount++;
				}
				try {
					mdic.put("friend_ids", uidArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// userData is page-level-special, with page and level zero-based, e.g. "0-4-1"
				// sends page 1, level 5 and special 1.
				String[] list = userData.split("-");
				int wi = Integer.valueOf(list[0]);
				int li = Integer.valueOf(list[1]);
				int quest = Integer.valueOf(list[2]);
				try {
					mdic.put("page", wi+1);
					mdic.put("level", li+1);
					mdic.put("special", quest);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			default:
				break;
		}
		Log.i(tag,"URL:"+urlStr);
		RequestParams params = new RequestParams();
		// mdic always holds token and uid, so names() is non-null; every value goes through
		// optString, which turns numbers into strings.
		for (int i=0;i<mdic.names().length();i++) {
			String key;
			try {
				key = (String) mdic.names().get(i);
				params.put(key, mdic.optString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		SNSHttpHelper.post(urlStr, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				try {
					// The in-flight flag is cleared on failure as well as on success, so the type
					// can be requested again.
					_loadingFlags.put(type+"", false);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				listnr.onRequestFinished(1, reqId, null);
			}

			@Override
			public void onSuccess(String response) {
				try {
					_loadingFlags.put(type+"", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(tag,response);
				JSONObject resp;
				try {
					resp = new JSONObject(response);
					// A result of 0 counts as success, and a reply without result also reads as 0.
					// Otherwise msg is logged and errno 1 is reported, as it is for unparsable
					// replies.
					int res = resp.optInt("result");
					if(res == 0)
					{
						listnr.onRequestFinished(0, reqId, response);
						return;
					}
					mgr.logErrorInfo(resp.optString("msg"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

				listnr.onRequestFinished(1, reqId, null);
			}
		});
		try {
			_loadingFlags.put(type+"", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Listener callback for the friend fetches started by startkor and starten; a null list is
	 * ignored. Otherwise the list replaces _facebookFriends and work moves to the GL thread. For
	 * language ko, the game's kakao friend list is rebuilt (message_blocked mapped to 1 or 0), and
	 * friend data is requested only once the game is loaded. Other languages request friend data
	 * at once.
	 */
	@Override
	public void onFacebookGetFrds(JSONArray friends) {
		SNSConfigManager.getConfigManager().logErrorInfo("postRequest - frend is " + friends);
		if (friends!=null) {
			_facebookFriends = friends;
			if(mgr.getGameDataListener().getLanguageCode().equals("ko"))
			{
				mgr.getGameDataListener().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						mgr.getGameDataListener().removeAllKakaoFriend();
						for (int i = 0; i < friends.length(); i++) {
							JSONObject obj;
							try {
								obj = friends.getJSONObject(i);
								String uid = obj.optString("user_id");
								String nick = obj.optString("nickname");
								int blocked = obj.optBoolean("message_blocked")?1:0;
								int isGameUser = obj.optInt("installed");
								mgr.getGameDataListener().addKakaoFriend(uid, nick, blocked, isGameUser);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if(mgr.getGameDataListener().isGameLoaded())
							mgr.getGameDataListener().requestFriendDataFromMainScene();
					}
				});
			}else
			{
				mgr.getGameDataListener().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						mgr.getGameDataListener().requestFriendDataFromMainScene();			
					}
				});
			}
		}
	}
	/**
	 * Forwards the sign-in name to the game on the GL thread.
	 */
	public void onGameCenterSignIn(String userName) {
		mgr.getGameDataListener().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				mgr.getGameDataListener().onGameCenterSignIn(userName);
			}
		});
	}
	/**
	 * Forwards a received friend request to the game on the GL thread.
	 */
	public void onReceivedFrdRequest(String fid,String type)
	{
		mgr.getGameDataListener().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				mgr.getGameDataListener().onReceivedFrdRequest(fid,type);	
			}
		});
	}
	/**
	 * Request kinds carried through the picker to friendListCallback, which maps each kind to the
	 * dialog's data, title and message.
	 */
	enum FacebookReqType
	{
		kFBType_Invite,
		kFBType_Gift,
		kFBType_need
	};
	/**
	 * Builds picker rows from _facebookFriends: ItemImage and ItemText hold the user id, and
	 * ItemTitle holds the name. Nothing is shown when the list is missing or empty or when no
	 * friend passes the filter.
	 */
	public void fbShowFriendList(String title,String placeHoldText,FacebookReqType requestType,SNSFBFriendListListener callback)
	{
		if (_facebookFriends != null && _facebookFriends.length() != 0) {
			//邀请只列未安装的好友，索要只列已安装的好友，其余列出全部
			final ArrayList<HashMap<String, Object>> itemlist = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < _facebookFriends.length(); i++) {
				JSONObject json = null;
				try {
					json = _facebookFriends.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				boolean listed;
				if(requestType == FacebookReqType.kFBType_Invite)
					listed = !json.optBoolean("installed");
				else if(requestType == FacebookReqType.kFBType_need)
					listed = json.optBoolean("installed");
				else
					listed = true;
				if(!listed)
					continue;
				// The size is checked before adding, so the picker holds at most 30 rows and
				// scanning stops at the 31st match.
				if(itemlist.size() == 30)
				{
					//最多30个好友
					break;
				}
				String name = json.optString("name");
				String userId = json.optString("id");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemImage", userId);//用于加载头像的用户id
				map.put("ItemTitle", name);
				map.put("ItemText", String.format("%s",userId ));
				itemlist.add(map);					
			}
			if (itemlist.size() > 0) {
				mgr.getSNSFacebookListener().showFaceBookInviteFriendsList(title, 
						itemlist, callback, requestType);
			}
		}
	}
	public void fbInvite()
	{
		fbShowFriendList("Invite Friends", "Search by name", FacebookReqType.kFBType_Invite, friendListCallback);
	}
	public void fbAskForLife()
	{
		fbShowFriendList("Ask for help", "Search by name", FacebookReqType.kFBType_need, friendListCallback);
	}
	/**
	 * Opens the request dialog for a single recipient with data gift and, unlike the picker path,
	 * no title. A null or empty uid does nothing.
	 */
	public void fbSendLife(String uid)
	{
		if(uid == null || uid.length() == 0)
			return;
		//发送单个朋友生命值
    	Bundle params = new Bundle();
    	params.putString("to", uid);
    	params.putString("data", "gift");
		params.putString("message", mgr.getLocalizedString("kFacebookSendGiftMessage", "I'm giving you 1 life in Jelly Mania, have fun! "));
        WebDialog requestsDialog = (
        		new WebDialog.RequestsDialogBuilder(mgr.getContext(),
        				Session.getActiveSession(), params))
        		.setOnCompleteListener(new WebDialog.OnCompleteListener() {

        			@Override
        			public void onComplete(Bundle values,
        					FacebookException error) {
        				// Same outcome mapping as friendListCallback's dialog: only a returned
        				// request id counts as sent.
        				if (error != null) {
       					if (error instanceof FacebookOperationCanceledException) {
       						Toast.makeText(mgr.getContext().getApplicationContext(), 
       								"Request cancelled", Toast.LENGTH_SHORT).show();
       					} else {
       						Toast.makeText(mgr.getContext().getApplicationContext(), 
       								"Network Error", Toast.LENGTH_SHORT).show();
       					}
       				} else {
       					final String requestId = values.getString("request");
       					if (requestId != null) {
       						Toast.makeText(mgr.getContext().getApplicationContext(), 
       								"Request sent",  Toast.LENGTH_SHORT).show();
       					} else {
       						Toast.makeText(mgr.getContext().getApplicationContext(), 
       								"Request cancelled", Toast.LENGTH_SHORT).show();
       					}
       				}   
        			}

        		})
        		.build();
        requestsDialog.show();
	}
	public int getFBFrdCount()
	{
		// Stays 0 until a friend list has arrived.
		if (_facebookFriends == null) {
			return 0;
		}
		return _facebookFriends.length();
	}
	//获取facebook好友的礼物和请求
	public boolean getFBMsgs()
	{
		// Polls while logged in. Each call schedules the next one 30 seconds later on handler and
		// fetches messages on the UI thread; once logged out, the call returns false and the chain
		// ends.
		if (!SNSFacebookHelper.getHelper().isLoggedIn()) {
			return false;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getFBMsgs();
			}
		}, 30000);		
		mgr.getGameDataListener().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSFacebookHelper.getHelper().getAppMessage(getMessageCallback);				
			}
		});
		return true;
	}
	
	public boolean getKakaoMsgs()
	{
		// Proceeds only when SNSKakaoHelper reports a login; the sync request itself is issued
		// from native code on the GL thread with type kPostType_SyncMsg.
		boolean islogin = (Boolean)SNSConfigManager.callPluginMethod("SNSKakaoHelper",
				"getHelper", "isKakaoLogin");
		if(islogin == false)
			return false;
		mgr.getGameDataListener().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				mgr.getGameDataListener().postRequestNative(SNSFriendMultiReqsHelper.kPostType_SyncMsg);
			}
		});
		return true;
	}
	/**
	 * Looks up a kakao friend's display name by user_id, preferring friend_nickname over nickname.
	 * Returns null when no list has arrived and "" when no entry with a non-empty name matches; a
	 * match whose names are both empty keeps the scan going.
	 */
	public String getKakaoNameWithId(String uid)
	{
		if(_facebookFriends != null){
			//匹配kakao的id
			for (int i=0; i < _facebookFriends.length(); i++)
			{
				try {
					JSONObject obj = _facebookFriends.getJSONObject(i);
					String userId = obj.optString("user_id");
					if(userId.equals(uid))
					{
						String nickName = obj.optString("friend_nickname");
						if(nickName != null && nickName.length() > 0)
							return nickName;
						else{
							nickName = obj.optString("nickname");
							if(nickName != null && nickName.length() > 0)
								return nickName;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			return null;
		}
		//未找到好友id
		return "";
	}
	//添加某好友某类消息的查看次数
	public void addFBMsgCheckTimes(String uidstr,String typestr)
	{
		// Counters live in kFBMsg as date plus users, which maps each uid to per-type counts. When
		// the stored date is not today, users is dropped first, so counts restart daily. Example:
		// the first call today for uid u and type gift stores users {u:{gift:1}}, and the next
		// call makes it 2. Interval keys from setSendMsgInterval in the same object are kept.
		String fbMsgStr = SNSConfigManager.getConfigManager().getNSDefaultValue("kFBMsg");
		JSONObject tdic = new JSONObject();
		if (fbMsgStr!=null && fbMsgStr.length()!=0) {
			try {
				tdic = new JSONObject(fbMsgStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int todayDate = SNSConfigManager.getConfigManager().getTodayDate();
		if (tdic.optInt("date") != todayDate)
			tdic.remove("users");

		try {
			tdic.put("date", todayDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject todayUsers = tdic.optJSONObject("users");
		JSONObject udic = null;
		if (todayUsers!=null) {
			udic = todayUsers.optJSONObject(uidstr);
		}
		if (todayUsers == null) {
			todayUsers = new JSONObject();
		}

		if (udic!=null) {
			int t = udic.optInt(typestr);
			try {
				udic.put(typestr, 1+t);
				todayUsers.put(uidstr, udic);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			udic = new JSONObject();
			try {
				udic.put(typestr, 1);
				todayUsers.put(uidstr, udic);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			tdic.put("users", todayUsers);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mgr.setNSDefaultValue("kFBMsg", tdic.toString());
	}
	/**
	 * Returns today's check count for a sender and type, or 0 when the stored date is not today,
	 * nothing is stored or the JSON cannot be parsed.
	 */
	public int getFBMsgOneUserCheckedToday(String uidStr,String typestr)
	{
		int i = 0;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String fbMsgStr = mgr.getNSDefaultValue("kFBMsg");
		if (fbMsgStr!=null) {
			JSONObject fbdata;
			try {
				fbdata = new JSONObject(fbMsgStr);
				JSONObject todayUsers = fbdata.optJSONObject("users");
				if (todayUsers!=null && fbdata.optInt("date") == mgr.getTodayDate()) {
					JSONObject userdic = todayUsers.optJSONObject(uidStr);
					if (userdic!=null) {
						i = userdic.optInt(typestr);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return i;
	}
	
	/**
	 * Decides whether the unlimited-life offer from kUnlimitLifeInfo runs now and, if so, passes
	 * the remaining seconds to the game. It returns false when the config is shorter than 2
	 * characters, the offer already ran today, now lies outside start to end, or the image file is
	 * absent. It also returns false when today and the current hour do not match weekday and
	 * clock1 to clock2.
	 */
	public boolean showUnlimitLife()
	{
		String info = mgr.getConfigValue("kUnlimitLifeInfo");
		if (info==null || info.length()<2) {
			return false;
		}
		JSONObject offerInfo = null;
		try {
			offerInfo = new JSONObject(info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int todayDate = mgr.getTodayDate();
		// kUnlimitLifeUseTime holds the getTodayDate() value of the last day the offer ran, which
		// limits it to once per day.
		int lastUseDate = mgr.getNSDefaultInt("kUnlimitLifeUseTime");
		long now = mgr.getCurrentTime();
		if (lastUseDate == todayDate) {
			return false;
		}
		String startStr = offerInfo.optString("start");
		String endStr = offerInfo.optString("end");
		Date stDate = SNSStringUtil.convertStringToDate(startStr);
		Date edDate = SNSStringUtil.convertStringToDate(endStr);
		if (stDate.getTime() > now || edDate.getTime() < now) {
			return false;
		}

		//if today is in weekday -> get remain seconds
		//	else return false
		String fileName = offerInfo.optString("fileName");
		String animName = offerInfo.optString("animName");
		if (fileName == null || animName == null) {
			return false;
		}
		String path = mgr.getItemImagePath();
		String imageFile = String.format("%s/%s", path,fileName);
		boolean exists = new File(imageFile).exists();
		if (!exists) {
			String logstr = String.format("File not found: %s", imageFile);
			mgr.logErrorInfo(logstr);
			return false;
		}
		String weekday = offerInfo.optString("weekday");
		String[] weekdays = weekday.split("\\,");
		boolean enabled = false;
		// Shifts getCurrentWeekDay() down by one and maps 0 to 7, e.g. 1 becomes 7 and 2 becomes
		// 1, to match the numbers listed in weekday.
		int today = mgr.getCurrentWeekDay()-1;
		if(today == 0)
			today = 7;
		int currentHour = mgr.getCurrentHour();
		for (int i = 0; i < weekdays.length; i++) {
			int weekNum = Integer.valueOf(weekdays[i]);
			if (today == weekNum) {
				String clock1 = offerInfo.optString("clock1");
				String clock2 = offerInfo.optString("clock2");
				// The hour window is inclusive: with clock1 18 and clock2 20, hours 18 to 20 pass
				// and hour 21 fails.
				if(Integer.valueOf(clock1) > currentHour || Integer.valueOf(clock2) < currentHour)
					return false;
				enabled = true;
				Date dToday = new Date();

				// The offer ends at the start of the hour after clock2; e.g. clock2 20 checked at
				// 20:30 gives an end of 21:00 and remain of 1800 seconds.
				int endHour = Integer.valueOf(clock2) + 1;
				String endClockStr = String.format("%04d-%02d-%02d %02d:00", dToday.getYear() + 1900,dToday.getMonth() + 1,dToday.getDate(),endHour);
				Date clockDate = SNSStringUtil.convertStringToDate(endClockStr);
				long remain = (clockDate.getTime() - dToday.getTime()) / 1000;
				// Saving today's date here makes a second call on the same day return false early.
				mgr.setNSDefaultInt("kUnlimitLifeUseTime", todayDate);
				mgr.getGameDataListener().updateUnlimitlifDataAndUI((int)remain,(int)now,imageFile,animName);
			}
		}
		
		return enabled;
	}
	/*
		同步用户信息
	 */
	public final static int kPostType_SyncInfo  = 0x01;
	/*
		添加好友
	 */
	public final static int kPostType_AddFriend  = 0x02;
	/*
		邀请好友
	 */
	public final static int kPostType_InviteFriend  = 0x03;
	/*
		同步存档
	 */
	public final static int kPostType_SyncData  = 0x04;
	/*
		同步朋友的存档
	 */
	public final static int kPostType_SyncFrdData  = 0x05;
	/*
		同步各关朋友的游戏数据
	 */
	public final static int kPostType_SyncLevelRank  = 0x06;
	public final static int kPostType_SyncLevelComplete  = 0x07;
	public final static int kPostType_SyncFurthestLevel  = 0x08;
	/*
		发送消息
	 */
	public final static int kPostType_SendMsg  = 0x09;
	/*
		加载消息
	 */
	public final static int kPostType_SyncMsg  = 0x0A;
	/*
		删除某类消息
	 */
	public final static int kPostType_DeleteMsg  = 0x0B;
	/*
		清空消息
	 */
	public final static int kPostType_CleanMsg  = 0x0C;
	/*
		屏蔽/接受kakao消息
	 */
	public final static int kPostType_BlockMsg  = 0x0D;
	/*
		从kakao服务器上获取存档
	 */
	public final static int kPostType_GetKakaoData  = 0x0E;
	/*
		从kakao服务器上删除存档
	 */
	public final static int kPostType_DeletKakaoData  = 0x0F;
	/*
		单关存储
	 */
	public final static int kPostType_SyncOne  = 0x10;
}
