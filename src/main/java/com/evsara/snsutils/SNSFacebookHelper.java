/*
 * Connects a game to Facebook through the Facebook Android SDK's Session, Request and WebDialog
 * APIs, and to the game's own servers through the loopj async HTTP client. One lazily created
 * object handles everything: it logs in, stores the user's id, name and icon, shows feed, invite,
 * gift and ticket dialogs, reads incoming app requests, and syncs ranking data. The activity must
 * call startSession before anything posts an action, because the action Handler is created there.
 * Calls that need a logged-in user set pendingTask and call login(); onSessionStateChange later
 * runs that task once the session opens. Results go back to the game through SNSConfigManager's
 * listeners, mostly on the GL thread.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own HTTP response handler for the account-bind and icon requests. The shared
 * requestType field tells onSuccess which kind of request a response belongs to.
 */
public class SNSFacebookHelper extends AsyncHttpResponseHandler {
	/**
	 * Single instance, created and initialised on the first call to getHelper.
	 */
	private static SNSFacebookHelper		_helper = null;
	/**
	 * Booster id that gets its own wording and picture in publicFBDailyBonus.
	 */
	public static final int					kBooster_UnlimitLife = 103; 
	/**
	 * Message codes handled by actionHandler. Code 5 (PENDING_TASK_SEND_TICKET_REQUEST) is also
	 * accepted there as a message code.
	 */
	public static final int 			ACTION_PUBLISH_FEED = 1;
	public static final int 			ACTION_SEND_INVITE = 2;
	public static final int 			ACTION_INVITE_OR_FEED = 3;
	public static final int 			ACTION_GET_INVITE_REQUEST = 4;
	/**
	 * Created in startSession on the calling thread's looper. It stays null until then, so
	 * startAction posts fail if startSession has not run.
	 */
	private static Handler 				actionHandler = null;
	private UiLifecycleHelper 			uiHelper;
	private Activity 					activity = null;
	private GraphUser 					_user = null;
	private Session.StatusCallback 		statusCallback = new SessionStatusCallback();
	private static final String 		PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private boolean 					pendingPublishReauthorization = false;
	/**
	 * Work deferred until login finishes. onSessionStateChange reads it and resets it to
	 * PENDING_TASK_NONE before running the task.
	 */
	private int 						pendingTask = PENDING_TASK_NONE;
	private String 						currentRequestId = null;
	private static final String 		BIND_UID = "kFBBindUID";
	/**
	 * Stored as given by startSession; nothing else in this class reads it.
	 */
	private Bundle						savedBundle = null;
	/**
	 * Comma-separated request ids handed in from outside. checkIncomingNotification reads it
	 * first, and notificationGet only queries Facebook while it is set.
	 */
	private String 						inviteRequestIdParam = null; 
	private String 						fbUserID;
	private String 						fbUserName;
	private String 						fbUserIcon;
	/**
	 * Feed parameters queued by an ACTION_PUBLISH_FEED message. publishCustomFeedDialog clears it
	 * only after the dialog is shown, so it survives a login detour.
	 */
	private Bundle 						customFeedMsg;	
	/**
	 * Records which request this object issued last as HTTP handler (bind or icon), so onSuccess
	 * can choose how to read the reply.
	 */
	private int 						requestType;
	/**
	 * One-shot callback run after the next successful profile fetch, then cleared.
	 */
	private SNSFBFuncCallback			loginCallback = null;
	private Handler loginCallbackHandler = new Handler();
	/**
	 * Which ranking call to resume once createRankingDataAuth obtains a token and secret.
	 */
	private int							_rankingDataPendingRequest = 0;
	private String						rankingDataToken = null;
	private String						rankingDataSecret = null;
	/**
	 * Arguments of a getRankingDataWithFIDs call that had to wait for authentication.
	 */
	private String[]					rankingDataPendingGetFids = null;
	private SNSFBFuncCallback	rankingDataGetHandler = null;
	private static final int 	kFacebookHelperRequestTypeNone = 0; 
	private static final int 	kFacebookHelperRequestTypeBindAccount = 1; 
	private static final int 	kFacebookHelperRequestTypeLoadIcon = 2; 
	private static final int	kRankingDataRequestTypeNone = 0;
	private static final int kRankingDataRequestTypeCreate = 1; 
	private static final int kRankingDataRequestTypeUpdate = 2; 
	private static final int kRankingDataRequestTypeGet = 3; 
	/**
	 * Publish permission list. Login itself asks only for user_friends.
	 */
	private static final List<String>PERMISSIONS = Arrays.asList("publish_actions");
	private static final int 			PENDING_TASK_NONE = 0;
	private static final int 			PENDING_TASK_POST_FEED = 1;
	private static final int 			PENDING_TASK_INVITE_FRIEND = 2;
	private static final int 			PENDING_TASK_GET_INVITE_REQUEST = 4;
	private static final int 			PENDING_TASK_SEND_TICKET_REQUEST = 5;
	/**
	 * Raw JSON string of the last startAction call. It is only stored here.
	 */
	private String 						actionData = null;
	
	/**
	 * Lazily builds the singleton. initHelper runs right after construction, so stored Facebook
	 * user info and ranking credentials are loaded before the first caller gets the object.
	 */
	public static SNSFacebookHelper getHelper()
	{
		if (SNSFacebookHelper._helper == null)
		{
			SNSFacebookHelper._helper = new SNSFacebookHelper();			
			SNSFacebookHelper._helper.initHelper();
		}
		return SNSFacebookHelper._helper;		
	}
	
	/**
	 * Restores the cached Facebook id, name and feed icon from persisted defaults, logs them, then
	 * reloads the ranking token and secret. Values may be null when the user never logged in.
	 */
	public void initHelper()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
		fbUserID = mgr.getNSDefaultValue("kFBUserID");
		fbUserName = mgr.getNSDefaultValue("kFBUserName");
		fbUserIcon = mgr.getNSDefaultValue("kFacebookFeedIcon");
		mgr.logErrorInfo("loadFacebookinfo: " + fbUserName + "," + fbUserID + "," + fbUserIcon);
		readRankingSession();
	}
	
	/**
	 * A session in CREATED_TOKEN_LOADED has a cached token and can reopen without asking the user.
	 * In any other state, the stored user info and ranking credentials are wiped so a stale
	 * identity is not kept.
	 */
	public void loginIfNeeded()
	{
		Session session = Session.getActiveSession();
		if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
		    // There is a cached session, so let's log in.
			login();
		}
		else
		{
			clearFbUserInfo();
			clearRankingSession();
		}
	}
		
	public String getFBUserID()
	{
		return fbUserID;
	}
	
	public Activity getCurrentActivity()
	{
		return activity;
	}

	/**
	 * Fetches a 200x200 profile picture for uid, or for the current user when uid is null. Nothing
	 * is fetched if the final file already exists.
	 */
	public void downloadUserIcon(String uid) {
		if (uid == null) {
			uid = fbUserID;
		}
		int width = 200;
		int height = 200;		
		String urlstr = String.format(
				"https://graph.facebook.com/%s/picture?width=%d&height=%d",
				uid, width, height);
		// Final path is <item image path>/fbicon/<uid>, and may be null when no uid is known.
		String path = getFacebookIconPath(uid);
		File f = new File(path);
		if (!f.exists()) {
			// Downloads to a temporary name: the final path plus an increasing counter plus "~".
			// For example, the first download for uid 123 writes ".../fbicon/12310~". Partial
			// files therefore never sit at the final path.
			SNSFileUtil.downloadFile(
					urlstr,
					getFacebookIconPath(uid) + (icon_tmp_index++) + "~",
					new SNSFBFuncCallback() {
						@Override
						public void onFuncCompleted(Object result, Object userData) {
							// The rename is posted to iconDownloadHandle, which runs on the looper
							// of the thread that built this object. A null result means the
							// download failed, and nothing is renamed.
							iconDownloadHandle.post(new Runnable() {
								@Override
								public void run() {
									String tmpfile = (String) result;
									if (tmpfile != null) {
										// save to final
										File ftmp = new File(tmpfile);
										ftmp.renameTo(new File(path));
									}
								}
							});
						}
					});
		}
	}
	
	/**
	 * Counter for temporary download names. It starts at 10 and grows with each download.
	 */
	static int icon_tmp_index = 10;
	Handler iconDownloadHandle = new Handler();
	/**
	 * Returns the active session's token, or null without a session. As a side effect, each
	 * non-null token is saved under kFBSessionToken.
	 */
	public String getFbToken()
	{
		String token = Session.getActiveSession() == null ? null : Session.getActiveSession().getAccessToken();
		if (token != null)
		{			
			SNSConfigManager.getConfigManager().setNSDefaultValue("kFBSessionToken", token);
		}
		return token;
	}
	
	/**
	 * Set while a token exchange with the game server is in flight. It stops getAccessForeverToken
	 * from posting twice.
	 */
	boolean isGettingToken = false;
	/**
	 * Prefers the long-lived server token over the session token. While the exchange is still
	 * running, the session token is returned instead. Returns null when there is no active
	 * session.
	 */
	public String getAccessToken()
	{
		if (Session.getActiveSession() == null)
		{
			return null;
		}
		String accessForeverToken = getAccessForeverToken();
		return accessForeverToken != null ? accessForeverToken : Session.getActiveSession().getAccessToken();
	}
	/**
	 * Returns the server token saved under kFBUserToken. When none is stored, it starts one
	 * exchange and returns null at once; later calls pick up the token after the reply is stored.
	 */
	public String getAccessForeverToken()
	{
		String token = null;
		SNSConfigManager mgr =SNSConfigManager.getConfigManager();
		token = mgr.getNSDefaultValue("kFBUserToken");
		if (token == null) {
			if (isGettingToken)
			{
				return null;
			}
			isGettingToken = true;			
			String srcToken = Session.getActiveSession().getAccessToken();
			String serverEntry = mgr.getSystemInfoValue("kFacebookRequestLink");
			// The exchange endpoint is built from the configured kFacebookRequestLink root plus
			// "auth/loginbyfacebook". It receives the session token and a device model.
			String urlStr = serverEntry + "auth/loginbyfacebook";
			mgr.logErrorInfo(urlStr);
			RequestParams params = new RequestParams();
			params.put("access_token", srcToken);
			params.put("device_model", "android");
			SNSHttpHelper.post(urlStr, params, new AsyncHttpResponseHandler(){
				 
			    @Override
			    public void onSuccess(String content) {
			    	// The in-flight flag is cleared on both success and failure, so a failed
			    	// exchange can be retried on the next call.
			    	isGettingToken = false;
			    	try {
			    		JSONObject json = new JSONObject(content); 
			    		// A reply without a "token" field leaves kFBUserToken unset. The exchange
			    		// is then attempted again on the next call.
			    		String accessForeverToken = json.optString("token", null);
			    		if(accessForeverToken != null){			        		
			        		 mgr.setNSDefaultValue("kFBUserToken",accessForeverToken);
			        	}
			    	} catch(JSONException e){
			    		e.printStackTrace();
			    	}
			    }
			    @Override
			    public void onFailure(Throwable error, String content) {
			    	isGettingToken = false;
			    }
			});			
		}
		
		return token;
	}
	
	/**
	 * First and full names come from the GraphUser saved by the last successful profile fetch.
	 * They are null before that fetch.
	 */
	public String getFacebookName()
	{
		return _user != null ? _user.getFirstName() : null;
	}
	
	public String getFacebookFullName()
	{
		return _user != null ? _user.getName() : null;
	}
	
	
	public String getFacebookIcon()
	{
		return fbUserIcon;
	}
	
	/**
	 * Same as getFacebookIconPath, with a null uid replaced by the in-memory user id instead of
	 * the persisted one.
	 */
	public String getFacebookIconLocal ( String uid )
	{
		if ( uid == null )
			uid = fbUserID;
		return getFacebookIconPath ( uid );
	}
	
	/**
	 * Never returns null: an unknown id comes back as the empty string.
	 */
	public String getFacebookUid()
	{
		return fbUserID == null ? "" : fbUserID;
	}
	
	/**
	 * Must run from the activity's onCreate on the UI thread. It binds the helper to the activity,
	 * creates the action Handler on this thread, creates and starts the SDK lifecycle helper, then
	 * tries a cached login.
	 */
	public void startSession(Activity act, Bundle savedInstanceState)
	{
		activity = act;		
		savedBundle = savedInstanceState;
		
		actionHandler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg)
		    {
		    	// Checks are separate ifs rather than else-ifs, but each message has a single what
		    	// code, so at most one branch runs.
		    	if (msg.what == ACTION_PUBLISH_FEED)
		    	{
		    		// A feed message may carry custom parameters in obj. Without them,
		    		// publishFeedDialog falls back to the default feed content.
		    		if (msg.obj != null)
		    			customFeedMsg = (Bundle)msg.obj;
		    			
		    		publishFeedDialog();
		    	}

		    	if (msg.what == ACTION_SEND_INVITE)
		    		sendInviteRequestDialog();
		    	
		    	if (msg.what == ACTION_INVITE_OR_FEED)
		    		inviteFriendsOrPublishFeed();
		    	
		    	if (msg.what == PENDING_TASK_SEND_TICKET_REQUEST)
		    		sendTicketRequest(machineId);
		    	
		    }
		};		
        uiHelper = new UiLifecycleHelper(activity, statusCallback);
        uiHelper.onCreate(savedInstanceState);        
        
        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
        
        this.loginIfNeeded();
	}
	
	/**
	 * Turns a JSON feed description into a Bundle with name, caption, description, link and
	 * picture, then posts it with the given action code. An empty string, null or unparsable JSON
	 * posts nothing. Missing keys become empty strings through optString.
	 */
	public void startAction ( int action, String param)
	{
		if (param == null || param.length() == 0)
			return;
		actionData = param;
		Message msg = new Message();
		msg.what = action;
		Bundle params = new Bundle();
		JSONObject	faceBookFeedItem;
		try {
			faceBookFeedItem = new JSONObject(param);
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			params.putString("name",faceBookFeedItem.optString("name"));
			params.putString("caption",faceBookFeedItem.optString("caption"));
			params.putString("description",faceBookFeedItem.optString("description"));
			params.putString("link",faceBookFeedItem.optString("link"));
			params.putString("picture",faceBookFeedItem.optString("picture"));					
			msg.obj = params;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}			
		actionHandler.sendMessage(msg);
	}
	
	/**
	 * Posts a bare action code. ACTION_PUBLISH_FEED sent this way uses the default feed, unless a
	 * custom one is still pending.
	 */
	public void startAction(int action)
	{
		actionHandler.sendEmptyMessage(action);
	}
	
	public void startActionWithMessage(Message msg)
	{
		actionHandler.sendMessage(msg);
	}
	
	/**
	 * Registers the status callback with the active session. onStop removes it.
	 */
	@Override
	public void onStart ()
	{
		Session.getActiveSession().addCallback(statusCallback);
	}
	
	public void onStop()
	{
		Session.getActiveSession().removeCallback(statusCallback);
	}
	
	/**
	 * Runs only while logged in and after startSession has created the lifecycle helper. It
	 * re-reads session state, forwards the resume to the SDK, reports app activation for install
	 * tracking, and in the slots game group pulls pending tickets from the server.
	 */
	public void onResume()
	{
		if (this.isLoggedIn() && uiHelper != null) {
	        Session session = Session.getActiveSession();
	        if (session != null &&
	               (session.isOpened() || session.isClosed()) ) {
	            onSessionStateChange();
	        }
	        uiHelper.onResume();
	        
	        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	        String appID = mgr.getResourceString("app_id", null);
	        if(SNSConfigManager.DEBUG_MODE)
	        	mgr.logErrorInfo("report install to facebook:"+appID);	        
	        AppEventsLogger.activateApp(activity);
	        	
	        if (mgr.getGameGroup() == SNSConfigManager.GAMEGROUP_SLOTS) {
	        	 loadTicketFromServer();
	        }
	    }
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		if (uiHelper != null) {
	        uiHelper.onSaveInstanceState(outState);
	    }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Forwards every session state change to onSessionStateChange, whatever the state, then prints
	 * any exception.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange();
	        if (exception != null) {
	            exception.printStackTrace();
	       }
	    }
	}	
	
	/**
	 * Central reaction to session changes. When the session is open, it fetches the user profile
	 * asynchronously. It then, without waiting for that fetch, queues the extended profile request
	 * and runs any pending feed, invite or notification task. When login failed, it tells the game
	 * there is no Facebook user.
	 */
	private void onSessionStateChange() {
		final Session session = Session.getActiveSession();
		if (session.isOpened()) {	
			// Only the farm group requests the long-lived server token here.
			if (SNSConfigManager.getConfigManager().getGameGroup()==SNSConfigManager.GAMEGROUP_FARM) {
				this.getAccessToken();
			}
			
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						// Computed before saveFbUserInfo fills fbUserID, so it is true only when
						// no id was stored. That happens on the first login, or after logout or
						// clearing.
						boolean firstTimeLogin = (fbUserID == null);
						saveFbUserInfo(user);
						loginFinished(true);
						// A ticket request queued before login is resent here, after user info is
						// saved, because the request body needs the user's name and id.
						if (pendingTask == PENDING_TASK_SEND_TICKET_REQUEST) {
							pendingTask = PENDING_TASK_NONE;
							sendTicketRequest(machineId);
						}
						
						File f = new File(getFacebookIconPath(user.getId()));
						// Refreshes the icon when missing or older than 3 days: 3*86400*1000 =
						// 259,200,000 ms.
						if (!f.exists() || System.currentTimeMillis() - f.lastModified() > (3*86400*1000)) {
							downloadUserIcon(null);
						}
						
						SNSConfigManager mgr = SNSConfigManager.getConfigManager();
						String sychFBFlag = mgr.getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_FACEBOOK_SYCH_FLAG);
						// Game data sync runs only when the game's config flag is exactly "1".
						if (sychFBFlag!=null && sychFBFlag.equals("1"))
						{
							SNSSynchGameDataFBRequest loader = new SNSSynchGameDataFBRequest();
							loader.start();
						}
						
						if (mgr.getGameGroup() == SNSConfigManager.GAMEGROUP_FARM)
						{
							  getAllFriends(SNSFriendMultiReqsHelper.getHelper());
							  if(firstTimeLogin){
								  // UI refresh for first-time login runs on the game's GL thread,
								  // not on the thread delivering this SDK callback.
								  mgr.getGameDataListener().runOnGLThread(new Runnable() {
										@Override
										public void run() {
											
											SNSConfigManager.getConfigManager().getGameDataListener().updateWorldMapUI();
											SNSConfigManager.getConfigManager().getGameDataListener().onFacebookLoginFinished();										
										}
									});
							  		
							  }
						}
						
						if (loginCallback != null) {
							// Posted to the handler of the thread that built this object. The
							// field is checked again inside the Runnable and cleared afterwards,
							// so the callback fires at most once per setLoginCallback.
							loginCallbackHandler.post(new Runnable(){
								@Override
								public void run() {
									if (loginCallback != null)
									{
										loginCallback.onFuncCompleted(null, null);
									}
									loginCallback = null;
								}
							});
						}
						SNSConfigManager.getConfigManager().logErrorInfo("FB login ok:" + user.getName() + " fbid:" + user.getId());
					} else {
						SNSConfigManager mgr = SNSConfigManager.getConfigManager();
						mgr.getGameDataListener().runOnGLThread(new Runnable(){
							@Override
							public void run() {
								SNSConfigManager.getConfigManager().getGameDataListener().setFacebookUserInfo(false, null, null, null);
							}
						});
					}
				}
			}).executeAsync();
			
			
			
			// Queues an extended profile request for "me" right after the basic one. It does not
			// depend on that request's result.
			getUserProfile();
			
			// Only one pending task runs per state change. The ticket task is handled separately
			// inside the profile callback above.
			if (pendingTask == PENDING_TASK_POST_FEED) {
				pendingTask = PENDING_TASK_NONE;
				publishFeedDialog();
			}
			else if (pendingTask == PENDING_TASK_INVITE_FRIEND) {
				pendingTask = PENDING_TASK_NONE;
				sendInviteRequestDialog();
			}
			else if (pendingTask == PENDING_TASK_GET_INVITE_REQUEST) {
				pendingTask = PENDING_TASK_NONE;				
				checkIncomingNotification();
			}
		} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
			
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			mgr.getGameDataListener().runOnGLThread(new Runnable(){
			@Override
			public void run() {
				SNSConfigManager.getConfigManager().getGameDataListener().setFacebookUserInfo(false, null, null, null);
			}
		});
			
		}
	}
	
	/**
	 * The callback runs once, after the next successful profile fetch following a session open.
	 */
	public void setLoginCallback(SNSFBFuncCallback cb)
	{
		loginCallback = cb;
	}

	/**
	 * Opens the active session with UI allowed, asking only for user_friends. The result comes
	 * back through statusCallback to onSessionStateChange.
	 */
	public void login()
	{
		List<String> permissions = Arrays.asList("user_friends");
		Session.openActiveSession(activity, true, permissions, statusCallback);
	}
	
	/**
	 * Stores the user in memory and persisted defaults and gives the id to the game as extra info.
	 * It then reads the current token, which also caches it, and passes id, name and token to the
	 * game on the GL thread.
	 */
	public void saveFbUserInfo(GraphUser user)
	{		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		fbUserID = user.getId();
		fbUserName = user.getName();
		_user = user;
		mgr.setNSDefaultValue("kFBUserID", fbUserID);
		mgr.setNSDefaultValue("kFBUserName", fbUserName);		
		SNSGameDataListener dataListener = mgr.getGameDataListener();
		if (dataListener != null)
		{			  
			  dataListener.setExtraInfo("kFBID", fbUserID);
		}
		final String token = this.getFbToken();
		mgr.getGameDataListener().runOnGLThread(new Runnable(){
			@Override
			public void run() {
				SNSConfigManager.getConfigManager().getGameDataListener().setFacebookUserInfo(true, fbUserID, fbUserName, token);
			}
		});	
	}
	
	/**
	 * Wipes persisted and in-memory id, name and feed icon. It does not touch the session or
	 * ranking credentials; logout does those.
	 */
	public void clearFbUserInfo()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.setNSDefaultValue("kFBUserID", null);
		mgr.setNSDefaultValue("kFBUserName", null);
		mgr.setNSDefaultValue("kFacebookFeedIcon", null);
		fbUserID = null;
		fbUserName = null;
		fbUserIcon = null;
	}
	
	/**
	 * Reports the login result to the game on the GL thread.
	 */
	public void loginFinished(final boolean success)
	{		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.getGameDataListener().runOnGLThread(new Runnable(){
			@Override
			public void run() {
				SNSConfigManager.getConfigManager().getGameDataListener().onFacebookEachLoginFinished(success);
			}
		});
	}
	
	/**
	 * Grants the one-time connect bonus. If fbConnectPrize is already 1, it only records the
	 * connect date when none is stored. Otherwise it records today as the connect date and awards
	 * the first non-zero amount from kFacebookConnectPrize, kFacebookLoginPrize, then
	 * kFacebookDailyPrize. For example, 0, 50, 20 gives 50.
	 */
	void showConnectFirstTimePrize()
	{		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameDataListener data = mgr.getGameDataListener();
		if (data == null)
			return;
		
		int prizeStatus = data.getExtraInfoInt("fbConnectPrize");
		if (prizeStatus == 1)
		{
			int conndate = mgr.getNSDefaultInt("kFBConnectDate");
			if (conndate == 0)
				mgr.setNSDefaultInt("kFBConnectDate", mgr.getTodayDate());
		}
		else
		{
			mgr.setNSDefaultInt("kFBConnectDate", mgr.getTodayDate());
			int count = mgr.getSystemInfoInt("kFacebookConnectPrize");
			if (count==0)
				count = mgr.getSystemInfoInt("kFacebookLoginPrize");
			if (count==0)
				count = mgr.getSystemInfoInt("kFacebookDailyPrize");
			
			if (count != 0)
			{
				// The flag is set before awarding, so a second call takes the first branch and
				// gives nothing.
				data.setExtraInfoInt("fbConnectPrize", 1);
				int type = mgr.getSystemInfoInt("kFacebookPrizeType");
				// A prize type of 0 in config means type 1.
				if (type == 0)
					type = type==0 ? 1 : type;
				
				data.addGameResource(type, count);
				
				String coinName = mgr.getLocalizedString("CoinName1", "coin");
				if (type == 2)
					coinName = mgr.getLocalizedString("CoinName2", "gem");
				
				if (type == 101)
					coinName = mgr.getLocalizedString("CoinName101", "ball");
				
				// Only plural counts change the resource name, e.g. 50 "coin" becomes the plural
				// form returned by SNSStringUtil.
				if (count > 1)
					coinName = SNSStringUtil.getPluralWord(coinName, count);
				
				String format = configMgr.getLocalizedString("Thanks for connecting to Facebook, you've got %s %s as a bonus!");
				String msg = String.format(format, count, coinName);
				
				SNSDialogListener handle = new SNSDialogListener()
				{
					@Override
					public void onButtonClick(int btnidx)
					{
					}
				};
				
				configMgr.showAlertDialog(
					 configMgr.getLocalizedString("Connect Bonus"),
					 msg,
					 new String[] {configMgr.getLocalizedString("OK")},
					 handle);
					
			}
		}
	}
	
	/**
	 * Asks the game server to link the Facebook id to the current game account. It needs both a
	 * Facebook id and a non-empty session key, and returns silently if either is missing. The
	 * reply is handled by this object's onSuccess.
	 */
	private void startBind()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		String fbid = this.fbUserID;
		if (fbid == null)
			return;
		
		String sessionKey = mgr.getSessionKey();
		if (sessionKey == null || sessionKey.equals(""))
			return;
						
		requestType = kFacebookHelperRequestTypeBindAccount;
		String hmacPrefix = mgr.getKHMACPrefix();
		if (hmacPrefix == null)
			hmacPrefix = "";		
		// The id sent is the HMAC prefix followed by the Facebook id. A missing prefix becomes
		// empty, so the raw id is sent.
		fbid = String.format("%s%s", hmacPrefix, fbid);
		String urlpath = String.format("%sfbBind.php", mgr.getGameServerURL());
				
		RequestParams params = new RequestParams();		
		params.put("fbid", fbid);
		params.put("sessionKey", sessionKey);		
        SNSHttpHelper.get(urlpath, params, this);
        
        mgr.logErrorInfo(String.format("link:%s fbid:%s", urlpath, fbid));
	}

	/**
	 * Config manager captured when the instance is built. Dialog text below reads localized
	 * strings through it.
	 */
	private SNSConfigManager             configMgr = SNSConfigManager.getConfigManager();

    @Override
	public void onSuccess(final String content) {
    	if (content == null)
    		return;
    	
    	final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
    	
    	if (this.requestType == kFacebookHelperRequestTypeLoadIcon) {// handle icon load response			
    		mgr.logErrorInfo("load icon ok");
    		return;
    	}

    	try {
    		JSONObject json = new JSONObject(content); 
    		String success = json.optString("success");
    		if (success == null || success.equals(""))
    		{
    			mgr.logErrorInfo("invalid response of sfbBind.php: \n" + content);
    			return;
    		}
    		
    		int val = Integer.parseInt(success);
    		if( val == 1)
    		{
    			mgr.setNSDefaultValue(BIND_UID, mgr.getCurrentUserID());				
    		}
    		else
    		{
    			if( val == -1 )
    			{				
    				mgr.setNSDefaultValue(BIND_UID, mgr.getCurrentUserID());
    			}
    			else if( val == -2 )
    			{
    				// there is alread another old uid associating to current facebook id. User should check if he/she really needs to switch to that new uid.
    				String newUID = json.optString("uid");
    				mgr.setNSDefaultValue(BIND_UID, newUID);
    				
    				
    				SNSDialogListener handle = new SNSDialogListener()
    				{
						@Override
						public void onButtonClick(int btnidx)
						{
							// Button 0 is OK. Switching sets the other uid, drops the session key
							// and then forces a restart, because the running game still holds the
							// old account's state.
							if (btnidx == 0)
				            {
				            	mgr.setCurrentUserID(newUID);
				            	mgr.clearSessionKey();
				            	showExitPromptDialog();
				            }
						}
    				};
    				
    				SNSConfigManager.getConfigManager().showAlertDialog(
    						configMgr.getLocalizedString("Account Detected"),
    						String.format(configMgr.getLocalizedString("You've connected to an existing account before(UID:%s), will you switch to that account now?"), newUID),
    						new String[] {configMgr.getLocalizedString("OK"), configMgr.getLocalizedString("Cancel")},
    						handle);
    				
    			}
    		}
    	} catch(JSONException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Uploads save data first, then shows a single Restart button. Pressing it finishes the
     * activity and ends the process.
     */
    public void showExitPromptDialog()
    {
    	SNSDialogListener handle = new SNSDialogListener()
		{
    			@Override
				public void onButtonClick(int btnidx)
    			{
    				if (btnidx == 0)
    				{											
						if (activity != null)
						{
							activity.finish();
						}
						
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0); 						
					}
    			}
    	};    	
    	
    	SNSServerHelper.getHelper().uploadSaveDataToServer();
    			 
    	SNSConfigManager.getConfigManager().showAlertDialog(
    			configMgr.getLocalizedString("Reload Game Required"),
    			configMgr.getLocalizedString("OK, you must restart the game to continue with the original account."),
    			new String[] {configMgr.getLocalizedString("Restart")},
    			handle);    			
    }
    
    @Override
	public void onFailure(Throwable error, String content) {
    }
    
    /**
     * Closes the session and clears its cached token unless it is already closed. Then it wipes
     * the stored user info and ranking credentials.
     */
    public void logout() {
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        clearFbUserInfo();
        clearRankingSession();
    }
    
    /**
     * Logged in means there is an active session and it is in an opened state.
     */
    public boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        return (session != null && session.isOpened());
    }
    
	/**
	 * Shows the queued custom feed when there is one; otherwise builds a default feed from the
	 * localized game name and the download link, tagged "&post=feed_xxx".
	 */
	public void publishFeedDialog()
	{		
		if (customFeedMsg != null)
		{		
			publishCustomFeedDialog(customFeedMsg);
		}
		else
		{			
			String app_name = SNSConfigManager.getConfigManager().getLocalizedString("GameName", "Royal Casino");
			String picturelink = "https://www.baidu.com/img/bdlogo.png";
			String namelink = app_name;
			String desclink = "feed des";
			String caplink = "royal";
			String linkurl = SNSConfigManager.getConfigManager().getDownloadLink() + "&post=feed_xxx";
			Bundle parameters = new Bundle();
			parameters.putString("message", "feed message");
			parameters.putString("picture", picturelink);
			parameters.putString("name", namelink);
			parameters.putString("caption", caplink);
			parameters.putString("description",desclink);			
			parameters.putString("link", linkurl);
			publishCustomFeedDialog(parameters);
		}
	}
	
	/**
	 * Posts directly to me/feed through the Graph API, without a dialog. When logged out it only
	 * starts login, and no pending task is recorded, so nothing is posted after login.
	 */
	public void publishFeedByGraphApi()
	{
		if (!isLoggedIn()) {
			login();
		} else {
			Bundle postParams = new Bundle();
		    postParams.putString("with", "location");		    
		    final String reqpath = "me/feed";
		    
		    SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	    
		    // Params
		    String app_name = mgr.getLocalizedString("GameName", "Royal Casino");
		    String message,link,picture,name,description,caption;
			link = mgr.getConfigValue("kFacebookFeedLink");
			// A configured feed link shorter than 3 characters counts as missing, and the download
			// link is used instead.
			if (link==null || link.length()<3)
				link = mgr.getDownloadLink();							
			picture = "https://www.baidu.com/img/bdlogo.png";						 
			Bundle parameters = new Bundle();			
			message = "feed message";
			name = app_name;
			description = "feed des";
			caption = "royal";
			parameters.putString("message", message);
			parameters.putString("picture", picture);
			parameters.putString("name", name);
			parameters.putString("caption", caption);
			parameters.putString("description",description);			
			parameters.putString("link", link);			
			 
			Request.Callback wrapper = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					 // Parsing the incoming json response
		            GraphMultiResult graphObject =response.getGraphObjectAs(GraphMultiResult.class);
					  if (graphObject != null)
					  {
						  GraphObjectList<GraphObject> data = graphObject.getData();
						  if (data != null)
						  {							  
							  String returnID = (String)graphObject.getProperty("id");
							  if (returnID != null)
							  {		
								  mgr.logErrorInfo("id:" + returnID);								  
							  }
						  }
					  }
				}
			};
			
			Request req = new Request(Session.getActiveSession(), reqpath, parameters, HttpMethod.POST, wrapper);
			req.executeAsync();
		}
	}


	/**
	 * Shows the Facebook feed dialog with the given parameters. When logged out, it sets
	 * PENDING_TASK_POST_FEED and logs in. After login, publishFeedDialog runs and picks up the
	 * still-queued customFeedMsg.
	 */
	public void publishCustomFeedDialog(Bundle parameters)
	{
		if (!isLoggedIn()) {
			pendingTask = PENDING_TASK_POST_FEED;
			login();
		} else {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			mgr.logErrorInfo("feed params:" + parameters.toString());
		    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, 
		        Session.getActiveSession(), parameters))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		            @Override
		            public void onComplete(Bundle values,
		                FacebookException error) {
		            	
		            	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		                if (error == null) {
		                	
		                	// Handle a successful callback
		                    final String postId = values.getString("post_id");
		                    // Only a returned post_id counts as a real post. It records today as
		                    // the feed date and logs a stats action. The game is told success
		                    // whenever no error occurred, even without a post id.
		                    if (postId != null) {
		                    	mgr.setNSDefaultInt("kFBFeedDate", mgr.getTodayDate());
		                    	SNSStatsHelper.getHelper().logAction("fbFeed", 1);
		                    }
		                    
		                    mgr.getGameDataListener().onFacebookPublishFeedSuccess(true);
		                } else if (error instanceof FacebookOperationCanceledException) {
		                    // User clicked the "x" button
		                    Toast.makeText(activity.getApplicationContext(), 
		                            "Publish cancelled", 
		                            Toast.LENGTH_SHORT).show();
		                    
		                    mgr.getGameDataListener().onFacebookPublishFeedSuccess(false);
		                } else {
		                	mgr.getGameDataListener().onFacebookPublishFeedSuccess(false);
		                }
		            }
		        })
		        .build();
		    feedDialog.show();
		    // Cleared after showing, so the next feed without custom parameters uses the default
		    // content.
		    customFeedMsg = null;
		}
	}
	

	/**
	 * Always goes to the invite dialog; there is no feed branch here.
	 */
	public void inviteFriendsOrPublishFeed() {
		sendInviteRequestDialog();
	}
	
	/**
	 * Machine id of the last ticket request, kept so the request can be resent after a login
	 * detour.
	 */
	private int machineId = 0;

	/** ticket */
    public void sendTicketRequest(final int mid) {
    	machineId = mid;
    	if (!isLoggedIn()) {
			pendingTask = PENDING_TASK_SEND_TICKET_REQUEST;
			login();
		} else {
	    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	    	// Marks that a ticket request was sent by storing "1" under kPendingTicketRequest.
	    	mgr.setNSDefaultValue("kPendingTicketRequest", "1");
	    	JSONObject	sender = new JSONObject();
	    	JSONObject	gift = new JSONObject();
	    	
	    	try {
	    		// The request data is {"action":"ticketAsk","level":mid,"uid":game
	    		// uid,"sender":{uid,name,fbid}}. The receiving side's handleRequestAction reads
	    		// this shape.
	    		sender.putOpt("uid", mgr.getCurrentUserID());
	    		sender.putOpt("name", fbUserName);
	    		sender.putOpt("fbid", fbUserID);
	    		gift.putOpt("action", "ticketAsk");
	    		gift.putOpt("level", "" + mid);
	    		gift.putOpt("uid", mgr.getCurrentUserID());
	    		gift.putOpt("sender", sender);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	    Bundle params = new Bundle();
    	    // The message key is per machine, e.g. ticket_request_hint_3 for mid 3, with a fixed
    	    // English fallback.
    	    String inviteMsg = mgr.getLocalizedString(String.format("ticket_request_hint_%s",mid),"Please help me to unlock the mermaid machine.");
    	    if(inviteMsg!=null)
    	    	params.putString("message", inviteMsg );
    	    params.putString("data", gift.toString());
    	    
    	    mgr.logErrorInfo("uidlist:" + params.toString());
    	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, 
    	            Session.getActiveSession(), 
    	            params))
    	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
    	            	    	            	
    	            	@Override
    	                public void onComplete(Bundle values,
    	                    FacebookException error) {
    	                    if (error == null) {
    	                        Toast.makeText(activity.getApplicationContext(),
    	                            "send success.",
    	                            Toast.LENGTH_SHORT).show();
    	                    } else if (error instanceof FacebookOperationCanceledException) {
    	                        Toast.makeText(activity.getApplicationContext(),
    	                            mgr.getLocalizedString("User canceled request.", "User canceled request."),
    	                            Toast.LENGTH_SHORT).show();
    	                    } else {
    							// Do nothing
    	                    }
    	                }
    	            })
    	            .build();
    	    requestsDialog.show();
		}
	}
        
	/**
	 * Opens the app-request dialog limited to friends who do not use the app yet. When logged out,
	 * it queues PENDING_TASK_INVITE_FRIEND and logs in first.
	 */
	public void sendInviteRequestDialog()
    {
        if (!isLoggedIn()) {
			pendingTask = PENDING_TASK_INVITE_FRIEND;
			login();
		} else {
	    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	    	
	    	Bundle params = new Bundle();
	    	params.putString("message", mgr.getLocalizedString("kFacebookInviteMessage","Hi, come to play together!"));
	    	params.putString("filters", "app_non_users");	    	
	    	mgr.logErrorInfo("invite params:" + params.toString());
	    	WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, 
		            Session.getActiveSession(), 
		            params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
		            	@Override
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                    if (error == null) {
		                        Toast.makeText(activity.getApplicationContext(),
		                            "send success.",
		                            Toast.LENGTH_SHORT).show();
		                    } else if (error instanceof FacebookOperationCanceledException) {
		                        Toast.makeText(activity.getApplicationContext(),
		                            mgr.getLocalizedString("User canceled request.", "User canceled request."),
		                            Toast.LENGTH_SHORT).show();
		                    } else {
								// Do nothing
		                    }
		                }
		            })
		            .build();
		    requestsDialog.show();
		}
    }
        
    /**
     * Returns true when every element of subset is in superset, so an empty subset always gives
     * true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    	for (String string : subset) {
    		if (!superset.contains(string)) {
    			return false;
    		}
    	}
    	return true;
    }
	
	/**
	 * Rows for the friend picker, each with ItemImage, ItemTitle and ItemText (the friend's id).
	 */
	ArrayList<HashMap<String, Object>> arrKNFriendItems;
	/**
	 * Friend ids already sent a gift today, restored by loadSelectedFriends.
	 */
	ArrayList<String> arrKNFriendInvited;
	/**
	 * Index of the first picker row not yet shown. It moves forward 30 at a time and is rolled
	 * back when a page is closed or sent with no selection.
	 */
	int iKNInviteCount = 0;
	
	public void getUserProfile()
	{
		getUserProfile( "me" );
	}
	
	/**
	 * Queues a profile request for fbid ("me" or a friend id) and starts it unless one is already
	 * running, so requests go one at a time. Logged-out calls, null ids and ids of length 0 or 1
	 * are ignored. Duplicates are queued only once.
	 */
	public void getUserProfile( final String fbid )
	{
	 	if( !isLoggedIn() || fbid == null )
	 	{
	 		return ;
	 	}
	 	if(fbid.length() <= 1){
	 		return;
	 	}
		try{	 	
	 	boolean find = false;
	 	for(int i = 0 ; i < userProfileRequestArray.length() ;i++){
	 		String tempFbid = userProfileRequestArray.optString(i);
	 		if(tempFbid.equals(fbid)){
	 			find = true;
	 			break;
	 		}
	 	}
	 	if(!find){
	 		userProfileRequestArray.put(fbid);
	 	}
	 	if(isRequesting){
	 		return;
	 	}
	 	
	 	String reqpath = fbid;

	    Bundle parameters = new Bundle();
	    parameters.putString("fields", "name,gender,locale,email,birthday");
	    Request.Callback wrapper = new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								// The running flag is cleared as soon as any reply arrives, so a
								// later call can start the next request.
								isRequesting = false;
								if(response != null) {
									GraphMultiResult graphObject =response.getGraphObjectAs(GraphMultiResult.class);
									if (graphObject != null)
									{
										String name = (String)graphObject.getProperty("name");
										String gender = (String)graphObject.getProperty("gender");
										String locale = (String)graphObject.getProperty("locale");									
										if((name!= null && name.length() != 0)){                			   
											// For "me" the game gets the user's own profile. For a
											// friend id it gets that player's name. Both cases
											// then report the full profile keyed by the real
											// Facebook id.
											if(fbid.equals("me")){
												SNSConfigManager.getConfigManager().getSNSFacebookListener().setUserProfile(name, gender, locale);
											}else{
												SNSConfigManager.getConfigManager().getSNSFacebookListener().setFbPlayerInfo(fbid, name);
											}
											String birthday = (String)graphObject.getProperty("birthday");
											SNSConfigManager.getConfigManager().getSNSFacebookListener().setUserProfile(fbid.equals("me") ? fbUserID : fbid, name, gender, locale);
											SNSConfigManager showmgr = SNSConfigManager.getConfigManager();								
											String isReportIOmni = showmgr.getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
											// Login details are reported to the analytics plugin
											// only when that game config parameter is "1". Gender
											// is reduced to f, m or u (unknown or missing).
											if(isReportIOmni.equals("1"))
											{												
												String omniGender = "u";
												if(gender != null){
													if(gender.equals("female")){
														omniGender = "f";
													}else if(gender.equals("male")){
														omniGender = "m";
													}
												}												
												SNSConfigManager.callPluginMethod("SNSiOmniataHelper", "getHelper", "trackLoginFb", new Object[]{omniGender,birthday});												
											}
                			   
											// Removes the finished id from the queue. If any ids
											// remain, the first one is requested next on the UI
											// thread. The queue only advances when the reply
											// carried a non-empty name.
											JSONArray ary = new JSONArray();
											for(int i = 0 ; i < userProfileRequestArray.length();i++){
												String _fbid = userProfileRequestArray.optString(i);
												if(!_fbid.equals(fbid)){
													ary.put(_fbid);
												}
											}
											userProfileRequestArray = ary;
											if(userProfileRequestArray.length() > 0 && activity != null){
												activity.runOnUiThread(new Runnable(){
													public void run() {
														String _fbid = userProfileRequestArray.optString(0);
														getUserProfile(_fbid);
													}
												});
											}
										}								
									}
								}
							}
						};

		 // A null HTTP method lets the SDK use its default, GET, for reading the graph path.
		 Request request = new Request(Session.getActiveSession(), reqpath, parameters, null, wrapper);
		 request.executeAsync();
		 // Set after executeAsync returns; the reply callback clears it.
		 isRequesting = true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	JSONArray userProfileRequestArray = new JSONArray();
	boolean isRequesting = false;
	
	/**
	 * Restores today's list of gifted friends. When the saved date is not today the list starts
	 * empty, so the list resets each day.
	 */
	public void loadSelectedFriends()
	{
		SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
		arrKNFriendInvited = new ArrayList<String>();
		int inviteDate = mgr.getNSDefaultInt("kKNFBInviteDate");
		int today = mgr.getTodayDate();
		if (today == inviteDate)
		{
			String val = mgr.getNSDefaultValue("kKNFBInvitedFriends");
			String[] arr = val.split(",");
			if (arr != null)
			{
				for (int i=0;i<arr.length;++i)
				{
					arrKNFriendInvited.add(arr[i]);
				}
			}
		}
	}
	
	/**
	 * Saves the gifted ids as one comma-joined string, e.g. ["11","22"] becomes "11,22", together
	 * with today's date for loadSelectedFriends.
	 */
	public void saveSelectedFriends()
	{
		SNSConfigManager		mgr = SNSConfigManager.getConfigManager();		
		int today = mgr.getTodayDate();
		StringBuffer items = new StringBuffer();
		for (int i=0;i<arrKNFriendInvited.size();++i)
		{
			items.append(arrKNFriendInvited.get(i));
			if (i < arrKNFriendInvited.size()-1)
				items.append(",");
		}
		
		mgr.setNSDefaultValue("kKNFBInvitedFriends", items.toString());
		mgr.setNSDefaultInt("kKNFBInviteDate", today);
	}
	
	public boolean isFriendSelected(String fbid)
	{
		if (arrKNFriendInvited == null || arrKNFriendInvited.size() == 0)
			return false;
		
		for (String s : arrKNFriendInvited)
		{
			if (s.equals(fbid))
				return true;
		}
		return false;
	}

	/**
	 * Shows the friend picker for daily gifts, optionally only friends who have the app. When
	 * logged out it only starts login. The friend list is fetched again when no list is held or
	 * when the page index has passed its end. Otherwise the next page of the cached list is shown.
	 */
	public void showSelectFriends(final boolean onlyInstalled)
	{		
		if(!isLoggedIn()){
			login();
		}else{
			if(arrKNFriendItems == null || iKNInviteCount > arrKNFriendItems.size()){
		
				final String reqpath = "me/friends";
				Bundle parameters = null;    
				if(onlyInstalled){
					parameters = new Bundle();
					parameters.putString("fields", "name,installed");
				}
			
				Request.Callback wrapper = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphMultiResult graphObject = response.getGraphObjectAs(GraphMultiResult.class);
						// Continues when either graph data or an error is present, so an error
						// reply reaches the alert in the inner callback.
						if (graphObject != null || response.getError() != null)
						{
							GraphObjectList<GraphObject> data = graphObject == null ? null : graphObject.getData();
							if (data != null || response.getError() != null)
							{
								List<GraphUser> users = data == null ? null : data.castToListOf(GraphUser.class);
								// The inner callback runs at once, in the same call, on the cast
								// user list. It exists only to separate the error path from
								// building the rows.
								Request.GraphUserListCallback userCallback = new Request.GraphUserListCallback() {					
									@Override
						            public void onCompleted(List<GraphUser> users, Response response) {
										
						    if (response.getError() != null) {
						    	SNSDialogListener handle = new SNSDialogListener()
								{
									@Override
									public void onButtonClick(int btnidx)
									{
									}
								};
								
								SNSConfigManager.getConfigManager().showAlertDialog(
										configMgr.getLocalizedString("Request Failed"),
										String.format(
												configMgr.getLocalizedString("Failed to load friend list from facebook.%s"),
												response.getError().toString()),
										new String[] {configMgr.getLocalizedString("OK")},
										handle);
						    } else {
						    	arrKNFriendItems = new ArrayList<HashMap<String,Object>>();
						    	// Rebuilding the rows reloads today's gifted list so friends
						    	// already gifted are left out.
						    	loadSelectedFriends();
						    	for (GraphUser user : users)
								{	
						    		if (onlyInstalled)
						    		{
						    			JSONObject json=user.getInnerJSONObject();
							    		// With the installed filter, users whose "installed" field
							    		// is missing or false are skipped.
							    		boolean ins = json.optBoolean("installed");
							    		if (!ins)
							    			continue;
						    		}
							    		
									String uid = user.getId();
									if (isFriendSelected(uid))
										continue;
					
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("ItemImage", String.format("http://graph.facebook.com/%s/picture?type=square", uid));
									map.put("ItemTitle", user.getName());
									map.put("ItemText", String.format("%s", uid));											 
									arrKNFriendItems.add(map);
								}
						    	showSelectFriendsSelector();
						    }
									}
								};
								userCallback.onCompleted(users, response);
							}
						}
					}
				};
			
				Request request = new Request(Session.getActiveSession(), reqpath, parameters, null, wrapper);
				request.executeAsync();
			}else{
				showSelectFriendsSelector();
			}
		}
	}
	
	/**
	 * Shows the next page of at most 30 friends. For example, with 70 rows it shows 0-29, then
	 * 30-59, then 60-69. Once the index reaches the end, it saves today as the all-friends-invited
	 * date and shows a "no more friends" alert instead.
	 */
	public void showSelectFriendsSelector()
	{		
		SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
	
		if (iKNInviteCount < arrKNFriendItems.size())
		{
	
			final int step = 30;						
			ArrayList<HashMap<String, Object>> itemslist = new ArrayList<HashMap<String, Object>>();
			
			int i=iKNInviteCount;
			for(;i<arrKNFriendItems.size();++i)
			{
				if(i-iKNInviteCount==step) 
					break;
				itemslist.add(arrKNFriendItems.get(i));
			}
			// i stops either at the page limit or at the list end, so the index lands on the first
			// row not shown.
			iKNInviteCount = i;
			
			mgr.getSNSFacebookListener().showFaceBookInviteFriendsList(
				null,
				itemslist,
				new SNSFBFriendListListener()
				{
					@Override
					public void onSendButtonClicked (String[] fbids, Object userdata)
					{
						// Each page's Send button feeds the chosen ids into sendFaceBookGift.
						sendFaceBookGift (fbids);     
					}
				},
				null);
		}
		else
		{
			final int today = mgr.getTodayDate();
			mgr.setNSDefaultInt("kAllFBFriendInvitedDate", today);
			
			// no available friends;
			SNSDialogListener handle = new SNSDialogListener()
			{
				@Override
				public void onButtonClick(int btnidx)
				{
				}
			};
			
			SNSConfigManager.getConfigManager().showAlertDialog(
					configMgr.getLocalizedString("No More Friends"),
					configMgr.getLocalizedString("You've sent gifts to all of you friends today. You can send again tomorrow."),
					new String[] {configMgr.getLocalizedString("OK")},
					handle);
		}		
	}
	
	/**
	 * Sends a gift request to the chosen friends. An empty or null selection moves the picker
	 * index back one page, with a floor of 0, so the same page can be shown again. Otherwise the
	 * ids are recorded as gifted today, comma-joined into "to", and sent through an app-request
	 * dialog.
	 */
	public void sendFaceBookGift (String[] fbids)
	{
		// prepare uid list
		if (fbids == null || fbids.length == 0)
		{			
			iKNInviteCount -= 30;
			if (iKNInviteCount < 0)
				iKNInviteCount = 0;
			return;
		}

		// update invite lists
		int idx=0;
		StringBuffer uidlists = new StringBuffer();
		for (String uid : fbids)
		{
			arrKNFriendInvited.add(uid);
			
			if (idx > 0)
				uidlists.append(",");
			uidlists.append( uid );
			++idx;
		}
		
		if (idx == 0)
		{
			iKNInviteCount -= 30;
			if (iKNInviteCount < 0)
				iKNInviteCount = 0;
			return;
		}
		
		saveSelectedFriends();
		
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String inviteMsg = mgr.getConfigValue("kFacebookRequestMessage");
		String   			kFacebookRequestPrize = mgr.getConfigValue("kFacebookRequestPrize");
		// kFacebookRequestPrize may list several prizes separated by commas. One is picked at
		// random, and the matching message key uses the same index. For example, "a,b,c" may give
		// prize "b" with message kFacebookRequestMessage1.
		String[] arr = kFacebookRequestPrize.split(",");
		if (arr.length > 1)
		{
			int idx2 = (int)((Math.random() * arr.length));
			kFacebookRequestPrize = arr[idx2];
			inviteMsg = mgr.getConfigValue(String.format("kFacebookRequestMessage%s", idx2));
		}
		
	    Bundle params = new Bundle();
	    
	    params.putString("to", uidlists.toString());
	    
	    if (inviteMsg != null && inviteMsg.length() > 0)
	    	params.putString("message", inviteMsg);
	    if (kFacebookRequestPrize != null && kFacebookRequestPrize.length() > 0)
	    	params.putString("data", kFacebookRequestPrize);
	    
	    mgr.logErrorInfo("uidlist:" + params.toString());
	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, 
	            Session.getActiveSession(), 
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    if (error == null) {
	                        // The bonus counts all selected ids, whatever the dialog reports about
	                        // how many were actually delivered.
	                        showInviteFriendsPrize(fbids.length);
	                    } else if (error instanceof FacebookOperationCanceledException) {
	                        // the user cancelled the request dialog
	                        Toast.makeText(activity.getApplicationContext(),
	                            mgr.getLocalizedString("User canceled request.", "User canceled request."),
	                            Toast.LENGTH_SHORT).show();
	                    } else {
							// Some other error occurred. Do nothing
	                    }
	                }
	            })
	            .build();
	    requestsDialog.show();
	}
	
	/**
	 * Awards a per-friend invite bonus, capped at 5 friends. The per-friend amount is
	 * kFacebookDailyPrize, or half of kFacebookConnectPrize when the daily value is 0. For
	 * example, 0 and 100 give 50, and 7 friends give 5*50 = 250. A missing or non-numeric value
	 * stops at the failing parse, leaving the amount as last set.
	 */
	public void showInviteFriendsPrize(int count)
	{		
		if (count > 0)
		{
			// show invite prize
			final SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
			setBonusDate();
			
			int prizecount = 0;
			try{
				prizecount = Integer.parseInt(mgr.getConfigValue("kFacebookDailyPrize", true));
				if(prizecount == 0){
					prizecount = Integer.parseInt(mgr.getConfigValue("kFacebookConnectPrize",true));
					prizecount /= 2;
				}
			}catch(NumberFormatException e){
				Log.d("facebook", "Integer.parseInt(null)");
			}
			
			
			
			if (prizecount != 0)
			{
				// set cap
				if (count > 5)
					count = 5;
				
				int total = count * prizecount;
				int coinType = 0;
				try{
					coinType = Integer.parseInt(mgr.getConfigValue("kFacebookDailyPrizeType", true));
					if (coinType==0)
						coinType = Integer.parseInt(mgr.getConfigValue("kFacebookPrizeType", true));
				}catch(NumberFormatException e){
					Log.d("facebook", "Integer.parseInt(null)");
				}
				// A prize type that is 0 or unparsable means type 1.
				coinType = coinType != 0 ? coinType : 1;
				
				mgr.getGameDataListener().addGameResource(coinType, total);
				
				String coinName = mgr.getLocalizedString("CoinName1", "coins");
				// Names types 1, 2 and 101 directly; any other type uses a CoinName<type> key with
				// "prize" as fallback.
				if (coinType == 2)
					coinName = mgr.getLocalizedString("CoinName2", "gem");
				else if (coinType == 101)
					coinName = mgr.getLocalizedString("CoinName101", "ball");
				else if (coinType != 1)
					coinName = mgr.getLocalizedString(String.format("CoinName%s", coinType), "prize");
				
				if (total > 1)
					coinName = SNSStringUtil.getPluralWord(coinName, total);
				
				String friend = configMgr.getLocalizedString("friend");
				if (count > 1)
					friend = configMgr.getLocalizedString("friends");
				
				String format = configMgr.getLocalizedString("Thanks for inviting %d %s, you've got %d %s as a bonus!");				
				String msg = String.format(format, count, friend, total, coinName);
								
				SNSDialogListener handle = new SNSDialogListener()
				{
					@Override
					public void onButtonClick(int btnidx)
					{
					}
				};
				
				SNSConfigManager.getConfigManager().showAlertDialog(
   					 configMgr.getLocalizedString("Invite Bonus"),
   					 msg,
   					 new String[] {mgr.getLocalizedString("OK")},
   					 handle);
				
				SNSStatsHelper.getHelper().logAction("fbInvite", count);					
			}
		}
	}
	
	/**
	 * Flat bonus version used after a daily-bonus feed post. It awards kFacebookDailyPrize once of
	 * kFacebookPrizeType, which defaults to 1, and gives nothing when the prize is 0.
	 */
	public void showInviteFriendsPrize()
	{		
		final SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
		setBonusDate();

		int prizecount = mgr.getSystemInfoInt("kFacebookDailyPrize");
		if (prizecount != 0)
		{
			int coinType = mgr.getSystemInfoInt("kFacebookPrizeType");
			coinType = coinType != 0 ? coinType : 1;
			
			mgr.getGameDataListener().addGameResource(coinType, prizecount);
			
			String coinName = mgr.getLocalizedString("CoinName1", "coins");
			if (coinType == 2)
				coinName = mgr.getLocalizedString("CoinName2", "gem");
			else if (coinType == 101)
				coinName = mgr.getLocalizedString("CoinName101", "ball");
			else if (coinType != 1)
				coinName = mgr.getLocalizedString(String.format("CoinName%s", coinType), "prize");
			
			if (prizecount > 1)
				coinName = SNSStringUtil.getPluralWord(coinName, prizecount);
			
			String format = configMgr.getLocalizedString("Thanks for inviting friend, you've got %s %s as a bonus!");
			String msg = String.format(format, prizecount, coinName);
			
			
			SNSDialogListener handle = new SNSDialogListener()
			{
				@Override
				public void onButtonClick(int btnidx)
				{
				}
			};
			
			SNSConfigManager.getConfigManager().showAlertDialog(
					configMgr.getLocalizedString("Invite Bonus"),
					msg,
					new String[] {configMgr.getLocalizedString("OK")},
					handle);
			
		}
	}
	
	/**
	 * Records today's bonus date both in persisted defaults and in the game's extra info.
	 */
	public void setBonusDate()
	{
		final SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
		final int today = mgr.getTodayDate();
		mgr.setNSDefaultInt("kFBBonusDate", today);		
		SNSConfigManager.getConfigManager().getGameDataListener().setExtraInfo("kFBBonusDate", today);
	}
	
	/**
	 * Called when the picker is closed without sending. It rolls the page index back 30 so the
	 * same page comes up next time, never going below 0.
	 */
	public void closeFaceBookInviteFriendsList()
	{		
		iKNInviteCount -= 30;
		if (iKNInviteCount < 0)
			iKNInviteCount = 0;
	}
	
	public void setInviteRequestIdParam(String requestIds)
	{
		inviteRequestIdParam = requestIds;
	}
	
	/**
	 * Opens the daily gift picker for friends who have the app, at most once a day. Outside debug
	 * mode it stops when the hint is disabled by config, when all friends were already gifted
	 * today, on the day of first connect, or when gifts were already sent today. Today is recorded
	 * before the picker opens.
	 */
	public void sendGiftToFriendsDaily()	
	{
		if (!isLoggedIn())
		{
			return;
		}
		else
		{
			SNSConfigManager		mgr = SNSConfigManager.getConfigManager();		
			int today = mgr.getTodayDate();
			if (!SNSConfigManager.DEBUG_MODE)
			{
				// is disabled?
				int disable = mgr.getConfigInt ("kDisableFBDailyGiftHint");
				if (disable == 1)
					return;
				
				// check if all friends were invited today
				int inviteDate = mgr.getNSDefaultInt("kAllFBFriendInvitedDate");
				if (today == inviteDate)
					return;
				
				// skip on the day of connecting
				int connectDate = mgr.getNSDefaultInt("kFBConnectDate");
				if (connectDate == today)
				{
					return;
				}
				
				// check if gifts were already sent today
				inviteDate = mgr.getNSDefaultInt("kFBFriendSendGiftDate");
				if (today == inviteDate)
				{
					return;
				}
			}
			
			mgr.setNSDefaultInt("kFBFriendSendGiftDate", today);
			showSelectFriends(true);
		}    	
	}
	
	/**
	 * Reads incoming app-request ids from the externally set inviteRequestIdParam or from the
	 * launch intent's request_ids query, and fetches each one. The external value is cleared only
	 * when logged in, so a logged-out attempt is kept and retried after login through
	 * PENDING_TASK_GET_INVITE_REQUEST.
	 */
	public void checkIncomingNotification()
	{		
		if(activity == null)return;
		if(inviteRequestIdParam!=null)		
		{
			String[] obj = inviteRequestIdParam.split(",");
			String request = obj[0];
			for(int i = 0 ; i < obj.length;i++){
				notificationGet(obj[i]);
			}	
			if(isLoggedIn())
				inviteRequestIdParam = null;
			return;
		}
		
		Uri intentUri = activity.getIntent().getData();
		if (intentUri != null)
		{
			String requestIdParam = intentUri.getQueryParameter("request_ids");
			if (requestIdParam != null)
			{
				String[] requestIds = requestIdParam.split(",");
				String request = requestIds[0];
				for(int i = 0 ; i < requestIds.length;i++){
					notificationGet(requestIds[i]);
				}
			}
		}
	}
	
	/**
	 * Fetches one app request by id. When logged out, it remembers the id, queues
	 * PENDING_TASK_GET_INVITE_REQUEST and logs in. When logged in, it fetches only while
	 * inviteRequestIdParam is set. A successful reply is parsed, then the ticket prompt is shown.
	 */
	public void notificationGet(String requestId) {
		if (!isLoggedIn()) {
			currentRequestId = requestId;
			pendingTask = PENDING_TASK_GET_INVITE_REQUEST;
			login();
		} else {
	    	if (inviteRequestIdParam != null)
	    	{
	            Request request = Request.newGraphPathRequest(Session.getActiveSession(), requestId, new Request.Callback(){

	            @Override
                public void onCompleted(Response response) {
	                if(response.getError() == null) {
	                    GraphObject go = response.getGraphObject();
	    
	                    parseInviteRequest(go);
	    
	                    showTicketRequestReplyAlert();
	                } else {
	                    // Error handling
	                	SNSConfigManager.getConfigManager().logErrorInfo("FacebookError notificationGet" + response.getError().toString());
	                	
	                }
	            }
	            
	            });
	            request.executeAsync();
	    	}
		}
	}
	
	/**
	 * Ticket requests waiting for the user's answer, each {"request":..., "from":...}. The
	 * companion object maps "uid-level" keys to "1" so the same sender and level is queued only
	 * once.
	 */
	JSONArray arrPendingTicketRequests = new JSONArray();
	JSONObject dictPendingTicketID = new JSONObject();
	
	/**
	 * Lists the senders of all pending ticket requests in one prompt, e.g. "Ann, Bob". On OK
	 * (button 0) it replies to each and drops both pending structures. handleRequestAction
	 * recreates them when the next request arrives. Cancel keeps them.
	 */
	public void showTicketRequestReplyAlert() {
		 if (arrPendingTicketRequests == null || arrPendingTicketRequests.length() == 0){
			 return;
		 }
		 
		 StringBuffer friendNames = new StringBuffer();
		 int count = 0;
		 for(int i=0;i<arrPendingTicketRequests.length();++i){
			 JSONObject element = arrPendingTicketRequests.optJSONObject(i);
			 JSONObject friend = element.optJSONObject("from");
			 if(count>0)
				 friendNames.append(", ");
			 friendNames.append(friend.optString("name"));
			 ++count;
		 }
	
		 SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		 String title = mgr.getLocalizedString("Ticket Request","Ticket Request");
		 String fmt = mgr.getLocalizedString("Your friends(%s) ask for your help. Will you help them?","Your friends(%s) ask for your help. Will you help them?");
		 String message = String.format(fmt, friendNames);
		 SNSDialogListener handle = new SNSDialogListener()
     {
				 @Override
				 public void onButtonClick(int btnidx)
				 {	          
	         if (btnidx == 0) // sure
	         {	        	  
	        	if(arrPendingTicketRequests != null)
		        for(int i=0;i<arrPendingTicketRequests.length();++i){
		       	 JSONObject info = arrPendingTicketRequests.optJSONObject(i);
		       	 JSONObject friend = info.optJSONObject("from");
		       	 JSONObject reqAction = info.optJSONObject("request");
		       	 sendTicketReply(reqAction,friend);
		        }
	         	arrPendingTicketRequests = null;
	         	dictPendingTicketID = null;
	         }
	         }
     };         
     SNSConfigManager.getConfigManager().showAlertDialog(
		 title,
		 message,
		 new String[] {configMgr.getLocalizedString("OK"), configMgr.getLocalizedString("Cancel")},
		 handle);         
	}
	
	/**
	 * Replies to one ticket request. It rewrites the original request object in place to action
	 * "ticketReply" with a "replier" block for the current user, reports it to the ticket server,
	 * and then sends it to the asker's fbid through an app-request dialog. When logged out it only
	 * starts login.
	 */
	public void sendTicketReply(JSONObject reqAction,JSONObject friend){
		if (!isLoggedIn()) {
			login();
		} else {
    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	    
    	Bundle params = new Bundle();
    	JSONObject	originRequestObj = reqAction;
    	String str = null;
		JSONObject fromUser = new JSONObject();
		 try {
		// A friend without "fbid" throws here. The catch skips the rest of the block, so no
		// recipient and no replier are set.
		String fbid = friend.getString("fbid");
		params.putString("to", fbid);
		originRequestObj.putOpt("action", "ticketReply");
		
		fromUser.putOpt("uid", mgr.getCurrentUserID());
		fromUser.putOpt("fbid", this.fbUserID);
		fromUser.putOpt("name", this.fbUserName);
		
		originRequestObj.putOpt("replier", fromUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendTicketReplyToServer(originRequestObj);
		 str = originRequestObj.toString();
		
    	// Message key per level, e.g. ticket_reply_hint_3, with a fixed English fallback.
    	String inviteMsg = mgr.getLocalizedString(String.format("ticket_reply_hint_%s",originRequestObj.optString("level")),"Here's ticket for unlocking the mermaid machine.");
    	if(inviteMsg!=null)
    		params.putString("message", inviteMsg );
    	params.putString("data", str);
    	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, 
    	            Session.getActiveSession(), 
    	            params))
    	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

    	                @Override
    	                public void onComplete(Bundle values,
    	                    FacebookException error) {
    	                    if (error == null) {
    	                        Toast.makeText(activity.getApplicationContext(),
    	                            "Request sent sccess.",
    	                            Toast.LENGTH_SHORT).show();
    	                    } else if (error instanceof FacebookOperationCanceledException) {
    	                        Toast.makeText(activity.getApplicationContext(),
    	                            mgr.getLocalizedString("User canceled request.", "User canceled request."),
    	                            Toast.LENGTH_SHORT).show();
    	                    } else {
    							// Do nothing
    	                    }
    	                }
    	            })
    	            .build();
    	    requestsDialog.show();
	}
	}
	
	/**
	 * Posts the ticket reply to the service's ticketAdd.php with the gift JSON, time, uid, country
	 * and app id. The signature is MD5 of a string built from the gift text's MD5 and the time
	 * joined around a fixed middle string. The server can check it only if it builds the same
	 * string.
	 */
	public void sendTicketReplyToServer(JSONObject originRequestObj){
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();  
		
		String giftText = originRequestObj.toString();
		
		String uid = originRequestObj.optString("uid");	
		String country = originRequestObj.optString("country");
		
		String appID = mgr.getSystemInfoValue("kFlurryCallbackAppID");		
		String time = String.valueOf(mgr.getCurrentTime());

		String text = String.format("%s-TICKET_ADD_SALT_PLACEHOLDER-%s", MD5Util.getMD5String(giftText), time);
		String sig = MD5Util.getMD5String(text);
		
		String urlpath = mgr.getTopgameServiceRoot() + "ticketAdd.php";

		RequestParams params = new RequestParams();
		params.put("gift", giftText);
		params.put("time", time);
		params.put("sig", sig);
		params.put("uid", uid);
		params.put("country", country);
		params.put("appID", appID);
		
		SNSHttpHelper.post(urlpath, params, new AsyncHttpResponseHandler() {
			public void onReceiveHeaders(Header[] headers) {

			}
			
			@Override
			public void onSuccess(String response) {
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				mgr.logErrorInfo("sendTicketReplyToServer success, response:" + response);				
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				mgr.logErrorInfo("sendTicketReplyToServer failed, response:" + response);								
			}
		});
	}
	
	/**
	 * Asks the service's ticketGet.php for tickets waiting for this user, signed with MD5 over the
	 * uid and time joined around a fixed middle string. Any non-empty "tickets" array is handed to
	 * handleRequestsFromServer.
	 */
	public void loadTicketFromServer(){
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();  
		
		long time = mgr.getCurrentTime();
		// Read before the request. After a successful reply, a value of 1 is reset to 0.
		int force = mgr.getNSDefaultInt("kForceCheckTicket");
		
		String timeStr = "" + time;
		String uid = mgr.getCurrentUserID();
		String country = mgr.getUserCountryCode();
		
		String appID = mgr.getSystemInfoValue("kFlurryCallbackAppID");		
		
		String text = String.format("%s-TICKET_GET_SALT_PLACEHOLDER-%s", uid, timeStr);
		String sig = MD5Util.getMD5String(text);
		
		String urlpath = mgr.getTopgameServiceRoot() + "ticketGet.php";

		RequestParams params = new RequestParams();
		
		params.put("time", timeStr);
		params.put("sig", sig);
		params.put("uid", uid);
		params.put("country", country);
		params.put("appID", appID);
		
		SNSHttpHelper.post(urlpath, params, new AsyncHttpResponseHandler() {
			public void onReceiveHeaders(Header[] headers) {
				
			}
			
			@Override
			public void onSuccess(String response) {
				JSONArray arr = null;
				JSONObject responseJson;
				try {
					responseJson = new JSONObject(response);
					arr = responseJson.optJSONArray("tickets");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(arr!=null && arr.length()>0){
					handleRequestsFromServer(arr);				
				}
					
				if(force==1){
					SNSConfigManager mgr = SNSConfigManager.getConfigManager();
					mgr.setNSDefaultInt("kForceCheckTicket", 0);
				}
						
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				mgr.logErrorInfo("loadTicketFromServer success, response:" + response);				
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				mgr.logErrorInfo("loadTicketFromServer failed, response:" + response);								
			}
		});
	}
	
	/**
	 * Treats each server ticket like an incoming Facebook request, with no "from" object. Entries
	 * without an action give an empty string, which handleRequestAction ignores.
	 */
	public void handleRequestsFromServer(JSONArray arr){
		for(int i=0;i<arr.length();++i){
			JSONObject rec = arr.optJSONObject(i);
			 String action = rec.optString("action");
            if (action != null){
          	  handleRequestAction(rec,null);
            }
     	}
	}
	
	/**
	 * Decodes one fetched app request. A JSON data field with "action" goes to
	 * handleRequestAction. JSON with "type" and "count" becomes a gift. Non-JSON data in
	 * "type:count" form, e.g. "2:50" for 50 of type 2, also becomes a gift; with fewer parts, type
	 * 1 and count 0 are used. The request is then deleted on Facebook.
	 */
	public void parseInviteRequest(GraphObject json)
    {
        if ( json != null )
        {
        	String name = "";
            Object dataObj = json.getProperty("data");
            JSONObject fromObj;
			try {
				// The sender's name is used in the gift message. A missing "from" name leaves it
				// empty.
				fromObj = (JSONObject)json.getProperty("from");
				name = fromObj.getString("name");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            int type = 1, count = 0;
        	
            
            if ( dataObj != null )
            {
            	String content = (String)dataObj;
            	JSONObject dataJson = null;
				try {
					dataJson = new JSONObject(content);
				} catch (JSONException e) {
					dataJson = null;
					e.printStackTrace();
				}
				if(dataJson != null){
					if(dataJson.has("action")){
						JSONObject from = (JSONObject)json.getProperty("from");
						handleRequestAction(dataJson,from);
					}else{
						type = Integer.parseInt(dataJson.optString("type"));
						count = Integer.parseInt(dataJson.optString("count"));
						showFacebookNotificationGift(count, type,name);
					}
				}else{
	            	String[] arr = content.split(":");
	            	if ( arr.length >= 2 )
	                {
	            		type = Integer.parseInt(arr[0]);
	            		count = Integer.parseInt(arr[1]);
	                }
					showFacebookNotificationGift(count, type,name);
				}					
            }                                    
            notificationClear((String)json.getProperty("id"));
        }
    }
	
	/**
	 * Routes a request by its action. "ticketAsk" queues a pending ticket request once per
	 * "uid-level" key and adds the sender as a friend. "ticketReply" adds the replier as a friend
	 * and sends the game a message with what 0 and the whole request as "userInfo". Other actions
	 * are ignored.
	 */
	public void handleRequestAction(JSONObject requestObj,JSONObject from){
		 SNSConfigManager mgr = SNSConfigManager.getConfigManager();  
		 JSONObject	obj;
		 String action = requestObj.optString("action");
		 if (action.equals("ticketAsk")){
			 if(requestObj.has("sender")){
				 // A sender block inside the request wins over the Facebook "from". If it has no
				 // name, it takes the name from "from".
				 JSONObject sender = requestObj.optJSONObject("sender");
				 if(!sender.has("name")){
					 if(from != null && from.has("name")){
						 try {
							sender.put("name", from.opt("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					 }
				 }
				 from = sender; 
			 }
			 if(from == null)
				 return;
			 String fbid = from.optString("uid");
			 String level = requestObj.optString("level");
			 // Deduplication key from the sender's game uid and the level, e.g. uid 42 at level 3
			 // gives "42-3".
			 String ticketID = String.format("%s-%s", fbid,level);
			 if(dictPendingTicketID == null){
				 dictPendingTicketID = new JSONObject();
			 }
			 if(!dictPendingTicketID.has(ticketID)){
				 if(arrPendingTicketRequests == null){
					 arrPendingTicketRequests = new JSONArray();
				 }
				 obj = new JSONObject();
				 try {
					dictPendingTicketID.putOpt(ticketID, "1");
					obj.putOpt("request", requestObj);
					obj.putOpt("from", from);
				 } catch (JSONException e) {
					e.printStackTrace();
					}
				 arrPendingTicketRequests.put(obj);
				 mgr.addFriend(from);
			 }
		 }else if(action.equals("ticketReply")){
			 if(requestObj.has("replier")){
				 from = requestObj.optJSONObject("replier");
			 }
			 if(from == null){
				 mgr.logErrorInfo("friend is null.");
				 return;
			 }
			 mgr.addFriend(from);
			 
			 Message msg = new Message();
			 Bundle bundle = new Bundle();
			 bundle.putString("userInfo", requestObj.toString());
			 msg.setData( bundle );
			 msg.what = 0;
			 mgr.sendNotification(msg);
			 
		 }
	}
	
	public void loadFacebookIcon(String userid)
	{
		loadFacebookIcon(userid,null);
	}
	
	/**
	 * Downloads a 200x200 profile picture, or the given link instead, into the icon path. It skips
	 * the download when the file exists and is newer than 3 days: 3*24*3600 = 259,200 seconds,
	 * compared against the file time in seconds.
	 */
	public void loadFacebookIcon(String userid, String link)
	{		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.logErrorInfo("loading icon of " + userid);
		String path = getFacebookIconPath(userid);
		
		if (path == null)
			return;
		
		File f = new File(path);		
		if (f.exists())
		{
			boolean skipLoad = true;
			if (f.lastModified() / 1000 < mgr.getCurrentTime() - 3*24*3600)
				skipLoad = false;
			if (skipLoad)
			{
				mgr.logErrorInfo("no need to reload icon of #" + userid);
				return;
			}
		}
		
		// Marks this object's pending reply as an icon load. The download itself goes through
		// AsyncFileLoader, whose callbacks only log.
		requestType = kFacebookHelperRequestTypeLoadIcon;		
		int width = 200;
		int height = 200;		
		String urlstr = String.format("https://graph.facebook.com/%s/picture?width=%s&height=%s", userid, width, height);
		if(link!= null)
			urlstr = link;
		
		AsyncFileLoader loader = new AsyncFileLoader(urlstr, path, new AsyncFileLoader.FileLoaderCallback() {
			@Override
			public void fileLoaded(AsyncFileLoader loader, boolean success) {
				mgr.logErrorInfo("load fb icon: " + loader.getFilePath() + "success!");
			}

			@Override
			public void fileLoadingPercent(AsyncFileLoader loader, int percent) {
				mgr.logErrorInfo("load fb icon percent: " + percent);
			}
			
		});
		loader.setUserData(path);
		loader.load();
	}
	
	/**
	 * Returns <item image path>/fbicon/<uid>. A null uid falls back to the persisted user id, and
	 * the method returns null when there is none. The fbicon folder is created on demand with
	 * mkdir, which creates only the last folder level.
	 */
	public String getFacebookIconPath(String uid)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if (uid == null)
		{
			uid = mgr.getNSDefaultValue("kFBUserID");
		}
		if (uid == null)
			return null;
		else
		{
			String path = mgr.getItemImagePath() + "/fbicon";
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdir();
			return String.format("%s/%s", path, uid);
		}		
	}
	
	/**
	 * Credits a gift from a friend and shows who sent it. Type 2 is named as gems, type 1 as
	 * coins, and other types use a CoinName<type> key with "prize" as fallback.
	 */
	public void showFacebookNotificationGift(int count, int type, String name)
	{		
		final SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
		mgr.getGameDataListener().addGameResource(type, count);
		
		String coinName = mgr.getLocalizedString("CoinName1", "coins");
		if (type == 2)
			coinName = mgr.getLocalizedString("CoinName2", "gems");
		else if (type != 1)
			coinName = mgr.getLocalizedString(String.format("CoinName%s", type), "prize");
		
		if (count > 1)
			coinName = SNSStringUtil.getPluralWord(coinName, count);
		
		String format = configMgr.getLocalizedString("You just received %d %s from %s!");
		String msg = String.format(format, count, coinName, name);
							
		SNSDialogListener handle = new SNSDialogListener()
		{
			@Override
			public void onButtonClick(int btnidx)
			{
			}
		};
		
		SNSConfigManager.getConfigManager().showAlertDialog(
   					 configMgr.getLocalizedString("Friend Gift"),
   					 msg,
   					 new String[] {configMgr.getLocalizedString("OK")},
   					 handle);
	}
	
	/**
	 * Deletes an app request on Facebook by id with an HTTP DELETE, sent as a one-item batch. The
	 * result is only logged.
	 */
	public void notificationClear(String notificationId)
	{
		final Request r = new Request(
			Session.getActiveSession(),
			notificationId,
			null,
			HttpMethod.DELETE,
			new Request.Callback() {
				public void onCompleted(Response response) {
					if(response.getError() == null)
					{
						SNSConfigManager.getConfigManager().logErrorInfo("Request deleted");
					}
					else
					{
						SNSConfigManager.getConfigManager().logErrorInfo("FacebookError notificationClear : " + response.getError().toString());
					}
				}
			});
		Request.executeBatchAsync(r);
	}
		
	/**
	 * True only when the game's fbConnectPrize extra info is a Number equal to 1, the value
	 * showConnectFirstTimePrize sets.
	 */
	public boolean ifGotFacebookConnectPrize()
	{
		final SNSConfigManager		mgr = SNSConfigManager.getConfigManager();
		Object val = mgr.getGameDataListener().getExtraInfo("fbConnectPrize");
		return val != null && val instanceof Number && ((Number)val).intValue() == 1;
	}
	
	/**
	 * Cached friend list from getAllFriends: JSON objects with id, name, first_name and installed.
	 */
	JSONArray m_facebookFriends = null;
	public JSONArray getFacebookFriends(){
		return m_facebookFriends;
	}
	/**
	 * Linear search of the cached friends for fbid. Returns the first name, or null when there is
	 * no cache or no match.
	 */
	public String getFBNameWithId(String fbid){
		if(m_facebookFriends!=null){
			for(int i =0 ; i <  m_facebookFriends.length(); ++i){
				JSONObject a = null;
				try {
					a = m_facebookFriends.getJSONObject(i);
					} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					String _fbid = (String)a.get("id");
					if(_fbid.equals(fbid)){
						String name = a.optString("first_name");					
						return name;
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;		
	}
	public String getFBFullNameWithId(String fbid){
		if(m_facebookFriends!=null){
			for(int i =0 ; i <  m_facebookFriends.length(); ++i){
				JSONObject a = null;
				try {
					a = m_facebookFriends.getJSONObject(i);
					} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					String _fbid = (String)a.get("id");
					if(_fbid.equals(fbid)){
						String name = a.optString("name");					
						return name;
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;		
	}
	/**
	 * Guards against overlapping friend-list loads. A second call while loading shows a toast in
	 * every group except bingo, and returns without calling the listener.
	 */
	boolean isGetAllFriends = false;
	/**
	 * Gives the listener the friend list, from the cache when present, otherwise from me/friends.
	 * Each fetched friend's icon download is started. If the reply has no graph data, the listener
	 * gets null and nothing is cached, so the next call fetches again.
	 */
	public void getAllFriends(SNSFacebookFriendListener listener){
		if(isGetAllFriends){
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			if(mgr.getGameGroup() != SNSConfigManager.GAMEGROUP_BINGO){
			Toast.makeText(SNSConfigManager.getConfigManager().getContext(), "Is loading friends list ...", Toast.LENGTH_LONG).show();
			}		
			return;
		}
		isGetAllFriends = true;		
		if(m_facebookFriends==null){
				final String reqpath = "me/friends";
				Bundle parameters = new Bundle();    
			    parameters.putString("fields", "installed,name,first_name");
			    Request.Callback wrapper = new Request.Callback() {			    		  
			        public void onCompleted(Response response) {
			        	JSONArray list = null;
			            GraphObject graph = response.getGraphObject();
			            if(graph!=null){
			            	JSONObject  json = graph.getInnerJSONObject();
			            	 list = json.optJSONArray("data");
			            	 for(int i =0 ; i < list.length(); ++i){
			            		 try {
			            			 String uid = (String)list.getJSONObject(i).get("id");
			            			 downloadUserIcon(uid);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
			            		m_facebookFriends = list;
			            }
			            listener.onFacebookGetFrds(list);
			            isGetAllFriends = false;
			        }
			    };  
			    Request request = new Request(Session.getActiveSession(), reqpath, parameters, null, wrapper);
			    request.executeAsync();
		   }else{
			    isGetAllFriends = false;
			    listener.onFacebookGetFrds(m_facebookFriends);
		   }
	}
	
	/**
	 * Reads this app's requests to the current user with an FQL query, pinned to Graph API version
	 * v1.0 through setVersion. The callback gets the "data" array, or null when the reply has no
	 * graph object.
	 */
	public void getAppMessage(final SNSFBFuncCallback callback)
	{				
		SNSConfigManager mgr =  SNSConfigManager.getConfigManager();
		String app_id = mgr.getResourceString("app_id", null);
		
		Bundle params = new Bundle();
		params.putString("q" 
				, String.format("SELECT message,request_id,sender_uid,data FROM apprequest WHERE app_id=%s AND recipient_uid=me()", app_id));
				
		Request req = new Request(Session.getActiveSession(), "fql", params, HttpMethod.GET, new Request.Callback(){
			@Override
			public void onCompleted(Response response)
			{
				if (callback != null)
				{
					GraphObject json = response.getGraphObject();
					if(json != null)
			        {	
						JSONArray msgs = json.getInnerJSONObject().optJSONArray("data");
						callback.onFuncCompleted(msgs, null);
					}
					else{
						callback.onFuncCompleted(null, null);
					}
				}					
		}});
		req.setVersion("v1.0");
		req.executeAsync();
	}
	
	/**
	 * Graph API version of getAppMessage. It reads me/apprequests with id, from, to, message and
	 * data, and hands back the "data" array or null.
	 */
	public void getAppMessageByGraphAPI(final SNSFBFuncCallback callback)
	{
		Request.Callback wrapper = new Request.Callback() {
	        public void onCompleted(Response response) {
	         	if (callback != null)
	         	{
					GraphObject json = response.getGraphObject();
					if(json != null)
			        {	
						JSONArray msgs = json.getInnerJSONObject().optJSONArray("data");
						callback.onFuncCompleted(msgs, null);
					}
					else{
						callback.onFuncCompleted(null, null);
					}
				}	
	        }
	    };
		Bundle parameters = new Bundle();    
	    parameters.putString("fields", "id,from,to,message,data");
	    Request request = new Request(Session.getActiveSession(), "me/apprequests", parameters, HttpMethod.GET, wrapper);
	    request.executeAsync();
	}
	
	/**
	 * Shows a feed dialog announcing a daily bonus item; when logged out it only starts login. The
	 * picture path is built under the kFacebookRequestLink root. The unlimited-life booster (103)
	 * has its own picture and "hours" wording; other ids use bonus<id>.jpg, e.g. bonus5.jpg for id
	 * 5.
	 */
	public void publicFBDailyBonus(String itemname, int id, int count)
	{
		if(!isLoggedIn()){
			login();
		}
		else
		{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String desc,name,caption,link,picture;
		desc = String.format("%s got %s x%d from Jelly Mania Daily Bonus!",getFacebookName(), itemname, count);
		
		if(id==kBooster_UnlimitLife)
			desc = String.format("%s got %s hours %d from Jelly Mania Daily Bonus!",getFacebookName(), itemname, count);
		
		name = "Jelly Mania Daily Bonus!";
		caption = "Jelly Mania";
		link = "https://apps.facebook.com/jellymania";
		picture = mgr.getSystemInfoValue("kFacebookRequestLink");
		
		if(id==kBooster_UnlimitLife)
			picture += "swf/feedjellys/ios2/unlimitlife.jpg";
		else
			picture += String.format("swf/feedjellys/ios2/bonus%d.jpg", id,count);		
	    Bundle params = new Bundle();
	    params.putString("description",desc);
	    params.putString("name", name);
	    params.putString("caption", caption);
	    params.putString("link", link);
	    params.putString("picture", picture);

	    WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(activity, 
	            Session.getActiveSession(), 
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                		if(error == null){
	                			String requestId = values.getString("post_id");
	                			// The invite bonus is granted only when Facebook returns a post
	                			// id. Otherwise the dialog is treated as cancelled.
	                			if (requestId != null) {	                				
	                				showInviteFriendsPrize();                				
	                				Toast.makeText(activity.getApplicationContext(),
	                                  "Request sent",
	                                  Toast.LENGTH_SHORT).show();
	                          } else {
	                              Toast.makeText(activity.getApplicationContext(),
	                                  "Request cancelled",
	                                  Toast.LENGTH_SHORT).show();
	                          }
	                		}else if(error instanceof FacebookOperationCanceledException){
	                			Toast.makeText(activity.getApplicationContext(),
	                          "Request cancelled",
	                          Toast.LENGTH_SHORT).show();      
	                		}	
	                }
	            })
	            .build();
	    requestsDialog.show();
	  }
	}
	
	
	
	/**
	 * Shows a feed dialog for a completed level with its score. It does nothing when logged out.
	 */
	public void publicFBPassLevel(String jellyLv, String score)
	{
		if(isLoggedIn()){
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String desc, name, caption, link, picture;
        desc = String.format("Completed level %s with a score of %s!", jellyLv, score);
        name = "Level Completed";
        caption = "Jelly Mania";
        link = "https://apps.facebook.com/jellymania";
        picture = mgr.getSystemInfoValue("kFacebookRequestLink") +"swf/feedjellys/jelly1.png";

        Bundle params = new Bundle();
        params.putString("description",desc);
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("link", link);
        params.putString("picture", picture);
		WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(activity, 
		        Session.getActiveSession(), 
		        params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		            @Override
		            public void onComplete(Bundle values,
		                FacebookException error) {
		                if (error == null) {
		                    Toast.makeText(activity.getApplicationContext(),
		                        "send success.",
		                        Toast.LENGTH_SHORT).show();
		                } else if (error instanceof FacebookOperationCanceledException) {
		                    Toast.makeText(activity.getApplicationContext(),
		                        mgr.getLocalizedString("User canceled request.", "User canceled request."),
		                        Toast.LENGTH_SHORT).show();
		                } else {
		                    // Do nothing
		                }
		            }
		        })
		        .build();
		requestsDialog.show();
		}
	}
	
	/**
	 * Loads the ranking service token and secret saved by saveRankingSession. Either can be null.
	 */
	private void readRankingSession()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
		rankingDataToken = mgr.getNSDefaultValue("kFBRankingToken");
		rankingDataSecret = mgr.getNSDefaultValue("kFBRankingSecret");
	}
	
	private void saveRankingSession()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
		mgr.setNSDefaultValue("kFBRankingToken", rankingDataToken);
		mgr.setNSDefaultValue("kFBRankingSecret", rankingDataSecret);
	}
	
	/**
	 * Drops the ranking credentials in memory and stores nulls, so the next ranking call
	 * authenticates again.
	 */
	private void clearRankingSession()
	{
		rankingDataToken = null;
		rankingDataSecret = null;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
		mgr.setNSDefaultValue("kFBRankingToken", rankingDataToken);
		mgr.setNSDefaultValue("kFBRankingSecret", rankingDataSecret);
	}
	
	/**
	 * Gets a ranking-service token and secret for the Facebook id through SNSRemoteDataHelper. On
	 * ret 0 it saves them and resumes whichever update or fetch was waiting in
	 * _rankingDataPendingRequest. It requires a Facebook id and an open session.
	 */
	private void createRankingDataAuth()
	{
		if (fbUserID == null || !isLoggedIn()) return;
		
		if(rankingDataToken != null && rankingDataSecret != null){
			clearRankingSession();			  
			return;
		}
		
 		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
		    
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		JSONObject json = new JSONObject(content); 
		    		int ret = json.optInt("ret");
		    		if(ret == 0){
		    			rankingDataToken = json.optString("token");
		    			rankingDataSecret = json.optString("secret");
		    			saveRankingSession();
		    			
		    			if(_rankingDataPendingRequest == kRankingDataRequestTypeUpdate)
		    				updateRankingDataLazy();
		    			else if(_rankingDataPendingRequest == kRankingDataRequestTypeGet){
		    				getRankingDataWithFIDs(rankingDataPendingGetFids, rankingDataGetHandler);
		    			}
		    		}else{
		    			Log.d("Facebook Ranking", "createRemoteDataAuth failed = " + content);
		    		}
		    	} catch(JSONException e){
		    		e.printStackTrace();
		    	}

		    }
		    @Override
		    public void onFailure(Throwable error, String content) {
		    	SNSConfigManager.getConfigManager().logErrorInfo("content:" + content);
		    }

		};
		
		try {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			String urlRoot = mgr.getSystemInfoValue("kRemoteDataServiceRoot");
			// The assert runs only when Java assertions are enabled; otherwise a null root goes on
			// to the helper.
			assert( urlRoot != null ) : "Please config kRemoteDataServiceRoot in snssystemcofig.txt";
		
			String saveDataKey = mgr.getGameDataListener().getSavedDataKeyForType(SNSRemoteDataHelper.kSaveDataTypeFacebook);	
			
			SNSRemoteDataHelper.getHelper().createRemoteDataAuth(fbUserID,"facebook",null,"default key",saveDataKey,urlRoot,false,handler);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Throttles ranking uploads outside debug mode. It skips the upload when the last successful
	 * one was less than 12*3600 = 43,200 time units ago, which is twelve hours if getCurrentTime
	 * counts seconds.
	 */
	public void updateRankingDataLazy(){
		if (!SNSConfigManager.DEBUG_MODE)
		{
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
			long timeNum = mgr.getCurrentTime();
			if(mgr.getContext() == null)return;
			int date = mgr.getNSDefaultInt("kLastUpdateFBRankingData");
			if(date > timeNum-12*3600)
				return;
		}
		
		updateRankingData();
	}
	
	/**
	 * Uploads the player's ranking record (UID, Exp, Level, Leaf, Gold, SaveTime, deviceInfo and
	 * optional custom info) under key fb_ranking. It needs a logged-in user and a started game.
	 * Missing credentials trigger authentication with the update queued.
	 */
	public void updateRankingData(){
		if(!isLoggedIn() || !SNSServerHelper.getHelper().getIsGameStarted()){
			return;
		}
		
		if(rankingDataToken == null || rankingDataSecret == null || fbUserID == null){
			if(fbUserID != null){
				_rankingDataPendingRequest = kRankingDataRequestTypeUpdate;
				createRankingDataAuth();
			}
			return;
		}
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		SNSGameDataListener data = mgr.getGameDataListener();
		if(data != null){
			int exp = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_EXP);
				int level = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL);
				int leaf = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEAF);
				int gold = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN);
				long saveTime = mgr.getCurrentTime();
				String userID = mgr.getCurrentUserID();
				
				JSONObject userInfo = new JSONObject();
				try {
					userInfo.put("UID", userID);
					userInfo.put("Exp", exp);
					userInfo.put("Level", level);
					userInfo.put("Leaf", leaf);
					userInfo.put("Gold", gold);
					userInfo.put("SaveTime", saveTime);
					userInfo.put("deviceInfo", mgr.getDeviceInfo());
					JSONObject customInfo = mgr.getGameDataListener().getCustomInfoForFacebookRanking();
					if(customInfo != null){
						userInfo.put("custom", customInfo);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String rankingStr = userInfo.toString();
											
				AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
				    
				    @Override
				    public void onSuccess(String content) {
				    	try {
				    		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				    		JSONObject json = new JSONObject(content);
				    		int ret = json.optInt("ret");
				    		// Both ret 0 and ret 1002 record the upload time, so either one holds
				    		// off the next lazy update.
				    		if(ret == 0){
				    			int date = (int)mgr.getCurrentTime();
				    			mgr.setNSDefaultInt("kLastUpdateFBRankingData", date);				    			
				    		}else if(ret == 1002){
				    			int date = (int)mgr.getCurrentTime();
					    		mgr.setNSDefaultInt("kLastUpdateFBRankingData", date);				    			
				    		}else{
				    			Log.d("Facebook Ranking", "updateData failed = " + content);
				    		}
				    	} catch(JSONException e){
				    		e.printStackTrace();
				    	}
		
				    }
				    @Override
				    public void onFailure(Throwable error, String content) {
		
				    }
				};
				
				try {
					// The saved CAS value is sent with the update so the service can compare it
					// with its stored version.
					String oldCas = mgr.getGameDataListener().getSavedDataCasValueForType(SNSRemoteDataHelper.kSaveDataTypeFacebook);
			
					String urlRoot = mgr.getSystemInfoValue("kRemoteDataServiceRoot");
					assert( urlRoot != null ) : "Please config kRemoteDataServiceRoot in snssystemcofig.txt";
					SNSRemoteDataHelper.getHelper().updateRemoteData(
							rankingDataToken,rankingStr,rankingDataSecret,oldCas,"fb_ranking",urlRoot,handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Fetches ranking records for the given Facebook ids. The callback gets (0, array) on success
	 * and (1, null) on failure. Missing credentials with a known user id store the arguments and
	 * authenticate first. Otherwise, missing credentials, a missing user id or empty or null ids
	 * fail at once.
	 */
	public void getRankingDataWithFIDs( String[] fids, final SNSFBFuncCallback callback)
	{
		if( rankingDataToken == null || rankingDataSecret == null || fbUserID == null || fids == null || fids.length == 0 )
		{
			if(fbUserID != null && (rankingDataToken == null || rankingDataSecret == null)){
				rankingDataPendingGetFids = fids;
				rankingDataGetHandler = callback;
				_rankingDataPendingRequest = kRankingDataRequestTypeGet;
				createRankingDataAuth();
			}else{
				if(callback != null)
				{
					callback.onFuncCompleted(1,null);
				}
			}
			return;
		}
				
		// One key per id, so ids {a,b} are sent as "a,b" with keys "fb_ranking,fb_ranking".
		int size = fids.length;
		String[] keys = new String[size];
		for(int i = 0 ; i < keys.length ; i++){
			keys[i] = "fb_ranking";
		}
		String _fids = TextUtils.join(",",fids);
		String _keys = TextUtils.join(",",keys);
		
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
			    
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		JSONObject json = new JSONObject(content);
		    		int ret = json.optInt("ret");
		    		if(ret == 0){
			    		JSONArray rankingArray = new JSONArray();
			    		JSONArray entitiesArray = json.getJSONArray("entities");
			    		for(int i = 0; i < entitiesArray.length() ; i++){
			    			JSONObject e = entitiesArray.getJSONObject(i);
			    			String uuid = e.optString("uuid");
			    			String type = e.optString("type");
			    			// For each Facebook entity, the first fb_ranking entry with a
			    			// non-empty value is parsed as the player's record and tagged with
			    			// FbID. Entities without one are left out of the result.
			    			if(uuid != null && type != null && type.equals("facebook")){
			    			    JSONArray dataArray = e.optJSONArray("data");
			    			    if(dataArray != null){
			    			    	for(int j = 0 ; j < dataArray.length() ; j++){
			    			    		JSONObject data = dataArray.getJSONObject(j);
			    			    		String key = data.optString("key");
			    			    		if(key != null && key.equals("fb_ranking")){
			    			    			String val = data.optString("val");
			    			    			if(val != null && val.length() > 0){
			    			    				JSONObject userDic = new JSONObject(val);
			    			    				userDic.put("FbID", uuid);
			    			    				rankingArray.put(userDic);				    			    				
			    			    				break;
			    			    			}
			    			    		}
			    			    	}
			    			    	
			    			    }
			    			}
			    		}
			    		if(callback != null)
			    			callback.onFuncCompleted(0,rankingArray);
		    		}else{
		    			Log.d("Facebook Ranking", "getRankingDataWithFIDs failed = " + content);
		    			if(callback != null)
		    				callback.onFuncCompleted(1,null);
		    		}
		    	} catch(JSONException e){
		    		e.printStackTrace();
		    		if(callback != null)
		    			callback.onFuncCompleted(1,null);
		    	}
		    }
		    @Override
		    public void onFailure(Throwable error, String content) {
		    	if(callback != null){
	    			callback.onFuncCompleted(1,null);
	    		}
		    }
		};
		
		try {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			String urlRoot = mgr.getSystemInfoValue("kRemoteDataServiceRoot");
			assert( urlRoot != null ) : "Please config kRemoteDataServiceRoot in snssystemcofig.txt";
			SNSRemoteDataHelper.getHelper().getRemoteData(rankingDataToken,"facebook",rankingDataSecret,_fids,null,_keys,urlRoot,handler);
		}catch(Exception e){
			e.printStackTrace();
		}
	}		
}
