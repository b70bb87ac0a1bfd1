/*
 * Wraps Facebook Graph requests and request dialogs for a game. Friend, invitable-friend and
 * gift-message lists are fetched, filtered against per-friend daily markers kept in
 * SNSConfigManager's stored values, and returned as JSON. Fetch and send results reach the game
 * through onGetInviteFriends, which moves onto the GL thread and hands SNSGameHelper an envelope
 * carrying the caller's notify name. sendFaceBookGift opens a requests dialog whose invite or gift
 * branch depends on m_requestType, and on completion marks the recipients so the fetch methods
 * skip them for the rest of that day. A single shared instance from getHelper holds the counters
 * and cached arrays that the getters expose.
 */
package com.evsara.apphelperbase;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFBFriendListListener;
import com.evsara.snsutils.SNSFBFuncCallback;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBOperationHelper extends AsyncHttpResponseHandler{
	
	/**
	 * Request types that select the invite or gift branch in sendFaceBookGift and form the type
	 * part of the per-friend marker keys; kFacebookReqTypeNull matches neither branch.
	 */
	public static final int kFacebookReqTypeNull						= 0;
	public static final int kFacebookReqTypeInvite						= 1;
	public static final int kFacebookReqTypeGift						= 2;
	/**
	 * Upper bound on how many friends showCanSendGiftFriends puts into one picker list.
	 */
	private static final int FB_MAX_REQUEST_RECEIPIENTS					= 30;
	
	/**
	 * Shared instance, created and initialised on the first getHelper call.
	 */
	private static FBOperationHelper _helper							= null;
	
	SNSFacebookHelper m_facebookHelper;
	int m_requestType;
	
	/**
	 * Lists used by showCanSendGiftFriends and saveOperatedFriends; entries of the can-send list
	 * are maps read through the "UID" key, and the operated lists hold uids restored from or saved
	 * to comma-joined stored strings.
	 */
	ArrayList<HashMap<String, Object>> m_arrCanInviteFriends;
	ArrayList<String> m_arrInvitedFriends;
	/**
	 * Incremented by sendFaceBookGift with the number of uids passed in, at the moment the dialog
	 * is built, whether or not the user later completes it.
	 */
	int m_iInvitedCount;
	
	ArrayList<HashMap<String, Object>> m_arrCanSendGiftFriends;
	ArrayList<String> m_arrSendedGiftFriends;
	int m_iSendedGiftCount;
	
	
	/**
	 * noplaygameNum counts every user returned by the last getInviteFriends, before filtering and
	 * capping; giftMsgNum counts the gift entries found by the last getReceiveGiftFriends.
	 */
	int noplaygameNum = 0;
	int giftMsgNum = 0;
	int invitedNum = 0;
	public static FBOperationHelper getHelper() {
		if (_helper==null){
			_helper = new FBOperationHelper();
			// initHelper runs once here, so the Facebook helper reference and counters are in
			// place before any caller uses the instance.
			_helper.initHelper();
		}
		return _helper;
	}
	
	public FBOperationHelper() {
		
	}
	
	public void initHelper() {
		m_facebookHelper = SNSFacebookHelper.getHelper();
		// Until m_requestType becomes invite or gift, sendFaceBookGift adds neither recipients nor
		// a message to the dialog parameters.
		m_requestType = kFacebookReqTypeNull;
		m_arrCanInviteFriends = null;
		m_arrInvitedFriends = null;
		m_iInvitedCount = 0;
		m_arrCanSendGiftFriends	 = null;
		m_arrSendedGiftFriends = null;
		m_iSendedGiftCount = 0;
	}
	
	/**
	 * Delegates to getFriends with the same notify name.
	 */
	public void getAllFriends(final String notifyname) {
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				getFriends(notifyname);
			}
			
		}).run();
	} 
	
	/**
	 * Sends a GET for "me/friends" on the active session; nothing is requested when the helper
	 * reports no login. The reply is reduced to {"friendsList":[{"uid","name"},...]} and delivered
	 * through onGetInviteFriends when notifyname is non-null, and the array is also cached in
	 * friendsArray.
	 */
	public void getFriends(final String notifyname) {
		if (m_facebookHelper.isLoggedIn()) {
			String reqpath = "me/friends";
			Request.Callback wrapper = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class); // response가 리턴되고 기대한 type으로 cast
					// Continues when there is either a result or an error; a reply with a result
					// but no data list and no error ends here without any notification.
					if (multiResult != null || response.getError() != null)
					{
						GraphObjectList<GraphObject> data = multiResult == null ? null : multiResult.getData(); // 기대한 data list를 return
						if (data != null || response.getError() != null)
						{
						List<GraphUser> users = data == null ? null : data.castToListOf(GraphUser.class); // User data 형식으로 cast
						
						// The list callback is created and invoked at once with the users and
						// response from this reply, so it runs synchronously inside the request
						// callback.
						new Request.GraphUserListCallback() {
							
							@Override
							public void onCompleted(List<GraphUser> users, Response response) {
								JSONObject friendDic = new JSONObject();
								JSONArray friendsAry = new JSONArray();
								try {
									// org.json keeps a reference to friendsAry, so friends
									// appended below still appear when friendDic is serialised.
									friendDic.put("friendsList", friendsAry);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// On error an alert is shown, but the code below still runs, so
								// the caller receives an empty friendsList.
								if (response.getError() != null)
								{
									SNSDialogListener handle = new SNSDialogListener(){

										@Override
										public void onButtonClick(int buttonidx) {
											
										}};
									SNSConfigManager mgr = SNSConfigManager.getConfigManager();
									mgr.showAlertDialog(mgr.getLocalizedString("Request Failed"), 
											String.format(mgr.getLocalizedString("Failed to load friend list from facebook.%s"), response.getError().toString()), 
													   new String[]{mgr.getLocalizedString("OK")}, 
													   handle);
								}
								else
								{
									for (GraphUser user : users) {
										String uid = user.getId();
										String name = user.getName();
										
										// Each friend's icon is loaded by uid, so images are
										// available when the game shows the list.
										m_facebookHelper.loadFacebookIcon(uid);
										JSONObject friend = new JSONObject();
										try {
											friend.put("uid", uid);
											friend.put("name", name);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										friendsAry.put(friend);
									}
								}
								
								
								
								// The cached array and its ready flag are set even after an error,
								// in which case the array is empty.
								friendsArray = friendsAry;
								friendArrayReady = true;
								String friendsList = friendDic.toString();
								if(notifyname != null)
								{
									onGetInviteFriends(notifyname, friendsList);
								}
							}
						}.onCompleted(users, response);
					}
					}
					
					
				}
			};
			new Request(Session.getActiveSession(), reqpath, null, null, wrapper).executeAsync();
		}
	}
	
	/**
	 * Every fetch and send path reports through here. The posted runnable builds
	 * {"type":n,"notifyName":n,"content":list}, with type and notifyName both set to the notify
	 * name and content omitted when list is null. Because content is put as a string, a JSON list
	 * arrives escaped inside the envelope rather than nested. For example, notify "F" with list
	 * "{}" gives {"type":"F","notifyName":"F","content":"{}"}.
	 */
	public void onGetInviteFriends(final String notifyName, final String list)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		// The game callback runs on the GL thread obtained from the game data listener, not on the
		// Facebook callback thread.
		mgr.getGameDataListener().runOnGLThread(new Runnable(){

			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("type", notifyName);
					obj.put("notifyName", notifyName);
					if(list != null)
						obj.put("content", list);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SNSGameHelper.getHelper().onGetInviteFriends(notifyName,obj.toString());
				
			}});
		
	}
	
	/**
	 * Same "me/friends" request as getFriends, but friends whose gift marker is set for today are
	 * dropped, no array is cached, and the result is delivered even when notifyname is null.
	 */
	public void getCanSendGiftFriends(final String notifyname) {
		if (m_facebookHelper.isLoggedIn()) {
			String reqpath = "me/friends";
			Request.Callback wrapper = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class); // response가 리턴되고 기대한 type으로 cast
					if (multiResult != null || response.getError() != null)
					{
						GraphObjectList<GraphObject> data = multiResult == null ? null : multiResult.getData(); // 기대한 data list를 return
						if (data != null || response.getError() != null)
						{
							List<GraphUser> users = data == null ? null : data.castToListOf(GraphUser.class); // User data 형식으로 cast
						
							new Request.GraphUserListCallback() {
							
								@Override
								public void onCompleted(List<GraphUser> users, Response response) {
									JSONObject friendDic = new JSONObject();
									JSONArray friendsAry = new JSONArray();
									if (response.getError() != null)
									{
										SNSDialogListener handle = new SNSDialogListener(){

											@Override
											public void onButtonClick(int buttonidx) {
											
											}};
										SNSConfigManager mgr = SNSConfigManager.getConfigManager();
										mgr.showAlertDialog(mgr.getLocalizedString("Request Failed"), 
												   String.format(mgr.getLocalizedString("Failed to load friend list from facebook.%s"), response.getError().toString()), 
												   new String[]{mgr.getLocalizedString("OK")}, 
												   handle);
									}
									else
									{
										for (GraphUser user : users) {
											String uid = user.getId();
											String name = user.getName();
									
											// The gift marker is keyed by uid, matching the uids
											// that sendFaceBookGift marks after a gift dialog
											// completes.
											if(!isFrdMsgEnable(uid,kFacebookReqTypeGift))
												continue;
									
											m_facebookHelper.loadFacebookIcon(uid);
											JSONObject friend = new JSONObject();
											try {
												friend.put("uid", uid);
												friend.put("name", name);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											friendsAry.put(friend);
										}
									}
									try {
										friendDic.put("friendsList", friendsAry);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									String friendsList = friendDic.toString();
									onGetInviteFriends(notifyname, friendsList);
								}
							}.onCompleted(users, response);
						}
					}
					
					
				}
			};
			new Request(Session.getActiveSession(), reqpath, null, null, wrapper).executeAsync();
		}
	}
	
	/**
	 * Requests "me/invitable_friends" and returns at most 50 friends not already invited today, as
	 * {"friendsList":[{"uid","name"},...]}. The array is cached in inviteFriendsArray before
	 * notification.
	 */
	public void getInviteFriends(final String notifyname) {
		if (m_facebookHelper.isLoggedIn()) {
			
			String reqpath = "me/invitable_friends";
			Request.Callback wrapper = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class); // response가 리턴되고 기대한 type으로 cast
					if (multiResult != null || response.getError() != null)
					{
						GraphObjectList<GraphObject> data = multiResult == null ? null : multiResult.getData(); // 기대한 data list를 return
						if (data != null || response.getError() != null)
						{
							List<GraphUser> users = data == null ? null : data.castToListOf(GraphUser.class); // User data 형식으로 cast
						
							new Request.GraphUserListCallback() {
							
								@Override
								public void onCompleted(List<GraphUser> users, Response response) {
									JSONObject friendDic = new JSONObject();
									JSONArray friendsAry = new JSONArray();
									if (response.getError() != null)
									{
										SNSDialogListener handle = new SNSDialogListener(){

											@Override
											public void onButtonClick(int buttonidx) {
											
											}};
										SNSConfigManager mgr = SNSConfigManager.getConfigManager();
										mgr.showAlertDialog(mgr.getLocalizedString("Request Failed"), 
												   String.format(mgr.getLocalizedString("Failed to load friend list from facebook.%s"), response.getError().toString()), 
												   new String[]{mgr.getLocalizedString("OK")}, 
												   handle);
									}
									else
									{
										// The can-invite list is reset to an empty list on each
										// successful reply; this method does not add to it.
										m_arrCanInviteFriends = new ArrayList<HashMap<String,Object>>();
										noplaygameNum = 0;
										for (GraphUser user : users) {
											String uid = user.getId();
											String name = user.getName();
											
											// Invitable entries carry their picture URL under
											// picture.data.url, and that URL is passed along for
											// the icon load.
											String url = (String)((JSONObject)user.getProperty("picture")).optJSONObject("data").opt("url");
											m_facebookHelper.loadFacebookIcon(uid,url);
											
											// Counted before both filters, so getNoPlayGamedNum
											// reports every invitable friend returned. For
											// example, 80 returned with 10 invited today gives a
											// count of 80 and a list of 50.
											noplaygameNum ++;
											// The invite marker is keyed by name, not uid, because
											// sendFaceBookGift marks invited friends by the "name"
											// field of the items it was given.
											if(!isFrdMsgEnable(name,kFacebookReqTypeInvite))
												continue;
											
											// Skipping rather than breaking keeps the loop going,
											// so icons keep loading and noplaygameNum keeps
											// counting past the 50-entry cap.
											if(friendsAry.length()>=50)
											{
												continue;
											}
											JSONObject friend = new JSONObject();
											try {
												friend.put("uid", uid);
												friend.put("name", name);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											friendsAry.put(friend);
										}
									}
									
									try {
										friendDic.put("friendsList", friendsAry);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									inviteFriendsArray = friendsAry;
									inviteFriendArrayReady = true;
									String friendsList = friendDic.toString();
									if(notifyname != null)
									{
										onGetInviteFriends(notifyname, friendsList);
									}
								}
							}.onCompleted(users, response);
						}
					}
					
					
				}
			};
			new Request(Session.getActiveSession(), reqpath, null, null, wrapper).executeAsync();
		}
	}
	
	/**
	 * Reads app requests through the Facebook helper and keeps only those whose "data" is "gift"
	 * and which have a sender. Each becomes {"uid","name","msgid","message"}, where msgid is the
	 * request id later passed to takeGiftFriends. A null result produces no notification.
	 */
	public void getReceiveGiftFriends(final String notifyname) {
		if (m_facebookHelper.isLoggedIn()) {
			
			m_facebookHelper.getAppMessageByGraphAPI(new SNSFBFuncCallback() {

				@Override
				public void onFuncCompleted(Object result, Object userData) {
							
					if (result != null)
					{
						JSONArray userAry = (JSONArray)result;
						JSONObject friendDic = new JSONObject();
						JSONArray friendsAry = new JSONArray();
					
						if(result!=null)
						{
							for(int i=0;i<userAry.length();i++)
							{
								JSONObject userObj = userAry.optJSONObject(i);
								String request_id = userObj.optString("id");
								String message = userObj.optString("message");
								JSONObject from = userObj.optJSONObject("from");
								// The "gift" tag matches the "data" parameter that
								// sendFaceBookGift attaches to gift requests.
								String data = userObj.optString("data");				
								if(data!=null && data.equals("gift"))
								{
									if(!userObj.has("from"))
										continue;
									String sender_uid = from.optString("id");
									String sender_name = from.optString("name");
									
									JSONObject frd = new JSONObject();
									try {
										frd.put("uid", sender_uid);
										frd.put("name", sender_name);
										frd.put("msgid", request_id);
										frd.put("message", message);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									m_facebookHelper.loadFacebookIcon(sender_uid);
									friendsAry.put(frd);
								}
							}
						}
						
						try {
							friendDic.put("friendsList", friendsAry);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// giftMsgNum records how many gift entries this reply held, and getGiftNum
						// reports it.
						giftMsgNum = friendsAry.length();
						String friendsList = friendDic.toString();
						if(notifyname != null)
						{
							onGetInviteFriends(notifyname, friendsList);
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Deletes the app request whose id is msgid with a DELETE on that Graph path. On success the
	 * notification content is the msgid itself; on failure it has no content, which lets the game
	 * tell the two cases apart.
	 */
	public void takeGiftFriends(final String notifyname,final String msgid){
		Request request = new Request(Session.getActiveSession(), msgid, null, HttpMethod.DELETE, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				if(response.getError()==null)
				{
					SNSConfigManager.getConfigManager().logErrorInfo("Request deleted");
					onGetInviteFriends(notifyname,msgid);
				}
				else
				{
					onGetInviteFriends(notifyname,null);
					SNSConfigManager.getConfigManager().logErrorInfo(String.format("FacebookError notificationClear : %s", response.getError().toString()));
				}
			}
		});
		Request.executeBatchAsync(request);
	}
	
	
	/**
	 * Builds a picker of up to FB_MAX_REQUEST_RECEIPIENTS friends from m_arrCanSendGiftFriends not
	 * yet in m_arrSendedGiftFriends, which requires the can-send list to be non-null. When the
	 * sent count already covers the whole list, it stores today's date under
	 * "kAllFBFriendInvitedDate" and shows an alert instead.
	 */
	private void showCanSendGiftFriends() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if(m_iSendedGiftCount < m_arrCanSendGiftFriends.size()) {
			ArrayList<HashMap<String,Object>> itemslist = new ArrayList<HashMap<String,Object>>();
			for(int i=0;i<m_arrCanSendGiftFriends.size();i++){
				String oneUid = m_arrCanSendGiftFriends.get(i).get("UID").toString();
				if(!isFriendOperated(oneUid,m_arrSendedGiftFriends))
				{
					itemslist.add(m_arrCanSendGiftFriends.get(i));
					// Stops once the picker holds the maximum; with 45 eligible friends, only the
					// first 30 in list order are shown.
					if((FB_MAX_REQUEST_RECEIPIENTS <= itemslist.size()))
						break;
				}	
			}
		
			mgr.getSNSFacebookListener().showFaceBookInviteFriendsList(null, 
																	   itemslist, 
																	   new SNSFBFriendListListener(){

																		@Override
																		public void onSendButtonClicked(
																				String[] uids,
																				Object userobj) {
																			
																		}}, 
																	   null);
		} else {
			int today = mgr.getTodayDate();
			mgr.setNSDefaultInt("kAllFBFriendInvitedDate", today);
			SNSDialogListener handle = new SNSDialogListener()
			{

				@Override
				public void onButtonClick(int buttonidx) {	
										
				}
			};
			mgr.showAlertDialog(mgr.getLocalizedString("No More Friends"), 
								mgr.getLocalizedString("You've sent gifts to all of you friends today. You can send again tomorrow."),
								new String[]{mgr.getLocalizedString("OK")}, 
								handle);
		}
	}
	
	
	/**
	 * Opens a Facebook requests dialog addressed to the "uid" of each item, with m_requestType
	 * choosing the invite or gift parameters. For example, items [{"uid":"1"},{"uid":"2"}] give
	 * "to" = "1,2". Returns without a dialog for null or empty items.
	 */
	public void sendFaceBookGift(final String notifyname, JSONArray items){//items is array of objects holding fb uids
		if(items==null || items.length() == 0)
			return;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		Bundle params = new Bundle();
		String inviteMessage = null;
		if(m_requestType == kFacebookReqTypeInvite) {
			StringBuffer uidList = new StringBuffer(); 
			int count = 0;
			for(int i=0;i<items.length();i++){
				String uid = items.optJSONObject(i).optString("uid");
				// A comma goes before every uid except the first, so the list has no leading or
				// trailing separator.
				if(count > 0)
					uidList.append(",");
				uidList.append(uid);
				
				count++;
			}
		
			// The invite text comes from the "kFacebookInviteMessage" config value, falling back
			// to the "invite_friends" key, and is then localised with "invite_friends" as the
			// default.
			inviteMessage = mgr.getConfigValue("kFacebookInviteMessage");
			if(inviteMessage==null || inviteMessage.length()==0)
				inviteMessage = "invite_friends";
			inviteMessage = mgr.getLocalizedString(inviteMessage, "invite_friends");
			
			if(inviteMessage!=null && inviteMessage.length() > 0)
				params.putString("message", inviteMessage);
			
			params.putString("to", uidList.toString());
			// The "data" tag tells invite requests from gift requests; getReceiveGiftFriends keeps
			// only the "gift" ones.
			params.putString("data", "invite");
			
			m_iInvitedCount += count;
				
		} else if(m_requestType == kFacebookReqTypeGift) {
			StringBuffer uidList = new StringBuffer();
			int count = 0;
			for(int i=0;i<items.length();i++){
				String uid = items.optJSONObject(i).optString("uid");
				if(count > 0)
					uidList.append(",");
				uidList.append(uid);
			
				count++;
			}
			// Gift requests always carry this fixed text, so the empty-message fallback below
			// never applies.
			inviteMessage = "sent you 5000 coins.";
			
			if(inviteMessage==null || inviteMessage.length()==0)
				inviteMessage = "send_gifts";
			
			params.putString("to", uidList.toString());
			params.putString("data", "gift");

			m_iSendedGiftCount += count;
		}
		
		if(inviteMessage!=null && inviteMessage.length() > 0)
			params.putString("message", inviteMessage);
		
		mgr.logErrorInfo("uidlist:"+params.toString());
		// The dialog runs on the Facebook helper's current activity with the active session; its
		// listener reports the outcome through onGetInviteFriends.
		WebDialog requestsDialog = (
		        new WebDialog.RequestsDialogBuilder(m_facebookHelper.getCurrentActivity(), Session.getActiveSession(), params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		                @Override
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                    if (error == null) {
		                        if(m_requestType == kFacebookReqTypeInvite)
		                        {
		                        	JSONObject obj = new JSONObject();
		                        	JSONArray ary = new JSONArray();
		                     
		                        	// The result bundle holds "request" plus one "to[i]" key per
		                        	// recipient, so size minus one is the recipient count. For
		                        	// example, "request" and three recipients give size 4 and read
		                        	// to[0] through to[2].
		                        	for(int i = 0; i<values.size()-1;i++)
		                        	{
		                        		String key = "to["+i+"]";
		                        		String val = values.getString(key);
		                        		ary.put(val);
		                        	}
		                        	// the invited friends leave today's invite list (keyed by name) and count
		                        	for(int i = 0; i<items.length();i++)
		                        		setSendMsgInterval(items.optJSONObject(i).optString("name"), kFacebookReqTypeInvite);
		                        	// Today's stored invite total grows by the number of
		                        	// recipients Facebook returned, which may differ from the
		                        	// number of items offered.
		                        	setInvitedNum(getInvitedNum() + ary.length());
		                        	// The result sent to the game is
		                        	// {"to":[uids...],"request":id}.
		                        	String request = values.getString("request");
		                        	try{
		                        		obj.put("to", ary);
		                        		obj.put("request", request);
		                        	}
		                        	catch(JSONException e){
		                        		e.printStackTrace();
		                        	}
		                        	onGetInviteFriends(notifyname,obj.toString());
		                        	return;
		                        }
		                        else if(m_requestType == kFacebookReqTypeGift)
		                        {
		                        	JSONObject obj = new JSONObject();
		                        	JSONArray ary = new JSONArray();
		                     
		                        	for(int i = 0; i<values.size()-1;i++)
		                        	{
		                        		String key = "to["+i+"]";
		                        		String val = values.getString(key);
		                        		ary.put(val);
		                        		// Gift recipients are marked by the uid Facebook returned,
		                        		// which is the key getCanSendGiftFriends checks.
		                        		setSendMsgInterval(val, kFacebookReqTypeGift);
		                        	}
		                        	String request = values.getString("request");
		                        	try{
		                        		obj.put("to", ary);
		                        		obj.put("request", request);
		                        	}
		                        	catch(JSONException e){
		                        		e.printStackTrace();
		                        	}
		                        	onGetInviteFriends(notifyname,obj.toString());
		                        	return;
		                        }
		                        
		                    } else {
		                        // Both cancellation and other errors notify with no content; only
		                        // cancellation also shows a toast.
		                        if (error instanceof FacebookOperationCanceledException) {
		                            Toast.makeText(m_facebookHelper.getCurrentActivity().getApplicationContext(), 
		                            				SNSConfigManager.getConfigManager().getLocalizedString("User canceled request.","User canceled request."), 
		                                           Toast.LENGTH_SHORT).show();
		                            onGetInviteFriends(notifyname,null);
		                        } else {
		                          onGetInviteFriends(notifyname,null);
		                        }
		                    }
		                }
		            })
		            .build();
		        
		    requestsDialog.show();
	}
	
			
	/**
	 * True unless the marker for this name and type holds today's date. The key takes the form
	 * "fboption_<name>_type_<type>", so a friend "Ann" with type 1 uses "fboption_Ann_type_1".
	 */
	private boolean isFrdMsgEnable(String name,int type)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int time = mgr.getTodayDate();
		String key = "fboption_"+name+"_type_"+type;
		int val = mgr.getNSDefaultInt(key);
		if(time!=val)
			return true;
		return false;
	}
	
	/**
	 * Stores today's date under the same key that isFrdMsgEnable reads, hiding that friend for
	 * that request type until the date changes.
	 */
	private void setSendMsgInterval(String name,int type)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int time = mgr.getTodayDate();
		String key = "fboption_"+name+"_type_"+type;
		mgr.setNSDefaultInt(key,time);
	}
	
	/**
	 * The bonus date goes both to stored values and to the game's extra info, but
	 * ifGotSendedGiftBonus reads only the extra-info copy.
	 */
	private void setSendedGiftBonusDate(){
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		int today = mgr.getTodayDate();
		mgr.setNSDefaultInt("kFBSendedGift_BounsDate", today);
		mgr.getGameDataListener().setExtraInfo("kFBSendedGift_BounsDate", today);
	}
	
	private boolean ifGotSendedGiftBonus(){
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		int date = mgr.getGameDataListener().getExtraInfoInt("kFBSendedGift_BounsDate");
		int today = mgr.getTodayDate();
		if(date==today)
			return true;
		return false;
	}

	
	/**
	 * Grants the daily gift-sending bonus at most once per day and shows a thank-you alert.
	 */
	private void showSendedGiftFriendsPrize(int friendCount){
		
		
		if(ifGotSendedGiftBonus())
			return;
		
		// The date is marked before the prize amounts are checked, so a configuration that yields
		// no prize still uses up the day's bonus.
		setSendedGiftBonusDate();
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int count = mgr.getSystemInfoInt("kFacebookSendedGiftPrize");
		// The per-friend prize falls back to half the daily prize using integer division; with a
		// daily prize of 100 and 7 friends, the count is capped at 5, giving 50 × 5 = 250.
		if(count == 0)
			count = mgr.getSystemInfoInt("kFacebookDailyPrize")/2;
		
		if(count == 0)
			return;
		
		if(friendCount>5)
			friendCount = 5;
		
		count = count*friendCount;
		
		// The resource type falls back from the daily prize type to the general prize type and
		// then to 1.
		int type = mgr.getSystemInfoInt("kFacebookDailyPrizeType");
		if(type == 0)
			type = mgr.getSystemInfoInt("kFacebookPrizeType");
		if(type == 0)
			type = 1;

		mgr.getGameDataListener().addGameResource(type, count);
			
		String coinName = mgr.getLocalizedString("CoinName1","coins");
		
		// The name keys are CoinName1 (default "coins") for type 1, CoinName2 (default "gem") for
		// type 2, and CoinName<type> (default "prize") for any other type.
		if(type == 2)
			coinName = mgr.getLocalizedString("CoinName2","gem");
		else if(type != 1)
			coinName = mgr.getLocalizedString(String.format("CoinName%s",type),"prize");
		
		if(count > 1)
			coinName = SNSStringUtil.getPluralWord(coinName, count);
		
		String friendstr = mgr.getLocalizedString("friend");
		if(friendCount > 1)
			friendstr = mgr.getLocalizedString("friends");
		
		String mesg = String.format(mgr.getLocalizedString("Thanks for sending gift to %d %s, you've got %d %s as a bonus!"),
									friendCount,friendstr,count,coinName);
		SNSDialogListener handle = new SNSDialogListener()
		{

			@Override
			public void onButtonClick(int buttonidx) {					
				
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Sended Gift Bonus"), 
				mesg,
				new String[]{mgr.getLocalizedString("OK")}, 
				handle);	
		
		
	}
	
	/**
	 * Rebuilds the operated list for the given type from its comma-joined stored string, but only
	 * when the stored date is today; on any other day the list starts empty.
	 */
	private void loadOperatedFriends(int reqType){
		if(reqType == kFacebookReqTypeInvite)
		{
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			m_arrInvitedFriends = new ArrayList<String>();
			int sendDate = mgr.getNSDefaultInt("kKNFBInviteDate");
			int	today = mgr.getTodayDate();
			if(today == sendDate)
			{
				//already sent today, restore today's list
				String[] arr = mgr.getNSDefaultValue("kKNFBInvitedFriends").split(",");
				if(arr!=null)
				{
					for(int i=0;i<arr.length;i++)
					{
						String frdid = arr[i];
						m_arrInvitedFriends.add(frdid);
					}
				}
			}
		}else if(reqType == kFacebookReqTypeGift)
		{
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			m_arrSendedGiftFriends = new ArrayList<String>();
			int sendDate = mgr.getNSDefaultInt("kKNFBSendedGiftDate");
			int	today = mgr.getTodayDate();
			if(today == sendDate)
			{
				//already sent today, restore today's list
				String[] arr = mgr.getNSDefaultValue("kKNFBSendedGiftFriends").split(",");
				if(arr!=null)
				{
					for(int i=0;i<arr.length;i++)
					{
						String frdid = arr[i];
						m_arrSendedGiftFriends.add(frdid);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the operated list for the given type as a comma-joined string, the format
	 * loadOperatedFriends splits, and stamps it with today's date.
	 */
	private void saveOperatedFriends(int reqType){
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int	today = mgr.getTodayDate();

		if(reqType == kFacebookReqTypeInvite)
		{
			StringBuffer items = new StringBuffer();
			for(int i=0;i<m_arrInvitedFriends.size();i++)
			{
				items.append(m_arrInvitedFriends.get(i));
				if(i< m_arrInvitedFriends.size()-1)
					items.append(",");
			}
			
			mgr.setNSDefaultValue("kKNFBInvitedFriends", items.toString());
			mgr.setNSDefaultInt("kKNFBInviteDate", today);
		} else if(reqType == kFacebookReqTypeGift)
		{
			StringBuffer items = new StringBuffer();
			for(int i=0;i<m_arrSendedGiftFriends.size();i++)
			{
				items.append(m_arrSendedGiftFriends.get(i));
				if(i< m_arrSendedGiftFriends.size()-1)
					items.append(",");
			}
			
			mgr.setNSDefaultValue("kKNFBSendedGiftFriends", items.toString());
			mgr.setNSDefaultInt("kKNFBSendedGiftDate", today);
		}
		
	}
	
	/**
	 * Linear exact-match search; a null or empty list counts as no friend operated.
	 */
	private boolean isFriendOperated(String uid,ArrayList<String> operatedFriendArr) {
		if(operatedFriendArr==null || operatedFriendArr.size()==0)
			return false;
		for(String u:operatedFriendArr){
			if(u.equals(uid))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Value from the most recent getInviteFriends reply, or 0 before any.
	 */
	public int getNoPlayGamedNum()
	{
		return noplaygameNum;
	}
	
	public int getGiftNum(){
		return giftMsgNum;
	}
	
	/**
	 * Keeps per-day invite totals in one stored JSON object keyed by the day value as a string, so
	 * if getTodayDate returns 123 the entry is {"123": num}. Entries for other days are kept, and
	 * a stored value that fails to parse is replaced by a fresh object.
	 */
	public void setInvitedNum(int num)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int	today = mgr.getTodayDate();
		String inviteNumStr = mgr.getNSDefaultValue("fb_option_invitedFiriendsNum");
		
		JSONObject obj = null;
		if(inviteNumStr == null || inviteNumStr.length() == 0)
			obj = new JSONObject();
		else{
		try {
			obj = new JSONObject(inviteNumStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}		
		if(obj == null)
			obj = new JSONObject();
		try {
			obj.put(""+today, num);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mgr.setNSDefaultValue("fb_option_invitedFiriendsNum", obj.toString());
	}
	
	public int getInvitedNum()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int	today = mgr.getTodayDate();
		String inviteNumStr = mgr.getNSDefaultValue("fb_option_invitedFiriendsNum");
		
		JSONObject obj = null;
		int ValNum = 0;
		if(inviteNumStr == null || inviteNumStr.length() == 0)
			return ValNum;
		else
		{
			try {
				obj = new JSONObject(inviteNumStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return ValNum;
			}
			// optInt gives 0 when today has no entry yet.
			ValNum = obj.optInt(""+today);
			return ValNum;
		}
	}
	
	/**
	 * Splits fids on commas and requests ranking data for those ids; a null fids returns without
	 * notifying. The callback maps each entry's "FbID" and "Gold" to {"uid","coin"} under
	 * "friendsList".
	 */
	public void getUserCoins(final String notifyname,final String fids){
		if(fids == null)
			return;
		
		String[] ids = fids.split(",");
		
		m_facebookHelper.getRankingDataWithFIDs(ids, new SNSFBFuncCallback(){

			@Override
			public void onFuncCompleted(Object result, Object userData) {				
				JSONObject obj = new JSONObject();
				JSONArray ary = new JSONArray();
				
				// The ranking rows are read from userData, not result; when userData is null the
				// game receives an empty friendsList.
				if(userData!=null)
				{
					JSONArray dataAry = ((JSONArray)userData);
					for(int i=0; i<dataAry.length();i++)
					{
						JSONObject user = dataAry.optJSONObject(i);
						JSONObject userObj = new JSONObject();
						try {
							userObj.put("uid", user.optString("FbID"));
							userObj.put("coin", user.optString("Gold"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ary.put(userObj);
					}
				}
				try {
					obj.put("friendsList", ary);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				onGetInviteFriends(notifyname,obj.toString());
		
			}
			
		});
				
	}
	
	/**
	 * Caches written by getFriends and getInviteFriends respectively; each ready flag becomes true
	 * once its list has been built, even if empty.
	 */
	private JSONArray friendsArray = new JSONArray();
	private boolean friendArrayReady = false;
	private JSONArray inviteFriendsArray = new JSONArray();
	private boolean inviteFriendArrayReady = false;
	
	Dialog dialog = null;
	
}
