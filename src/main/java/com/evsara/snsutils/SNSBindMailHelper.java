/*
 * Binds the game to an email account and syncs its save data with a remote data service through
 * SNSRemoteDataHelper. One shared instance holds the bound email and the token, secret and uid
 * credentials, and persists them as SNSConfigManager defaults. In the login flow, a dialog
 * collects email and password, then createAuth sends them; the reply either stores new credentials
 * or offers to switch to the existing account. updateData uploads a packed save string, while
 * getRemoteData downloads one, checks it and writes it to a local file before finishing through
 * loadDataDone or loadDataCancel. currentTask lets only one request run at a time, and every
 * response handler resets it.
 */
package com.evsara.snsutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public entry points, the HTTP response handlers and the dialog callbacks all read and write
 * the same fields of the one instance returned by getHelper.
 */
public class SNSBindMailHelper 
{
	
	/**
	 * Each request method returns at once unless currentTask is CURRENT_TASK_NONE, and both
	 * onSuccess and onFailure of each handler set it back to NONE. The task code is assigned only
	 * after the request call returns, so a throwing call leaves the helper idle.
	 */
	private static final int CURRENT_TASK_NONE = 0;
	private static final int CURRENT_TASK_CREATE = 1;
	private static final int CURRENT_TASK_UPDATE = 2;
	private static final int CURRENT_TASK_GET = 3;
	
	/**
	 * Serves both as the defaults key for the bound email and as the account type sent to the
	 * server, which getRemoteData also matches against each entity's "type".
	 */
	private static final String BIND_EMAIL = "email";
	
	/**
	 * Defaults keys written together by saveToken and read together by readToken.
	 */
	private static final String EMAIL_REMOTE_DATA_TOKEN = "kEmailRDToken";
	private static final String EMAIL_REMOTE_DATA_SECRET = "kEmailRDSecret";
	private static final String EMAIL_REMOTE_DATA_UID = "kEmailRDAccessUid";
	
	/**
	 * Credentials in effect; a non-null remoteDataToken is what isLoggedIn reports. On the
	 * existing-account path createAuth sets these in memory only, and they are persisted only if
	 * the user confirms in showSwitchAccountAlert.
	 */
	private String savedEmail;
	private String remoteDataToken;
	private String remoteDataSecret;
	private String remoteDataUid;
	

	/**
	 * Last values typed in the dialog; they prefill the next prompt and feed createAuth and the
	 * backup email.
	 */
	private String inputEmail;
	private String inputPassword;
	
	private int currentTask = CURRENT_TASK_NONE;
	/**
	 * Set after downloaded data is written to save.dat; only setIsSaveDataJustGot clears it.
	 */
	private boolean bDataJustGot;
	
	private SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	
	private static SNSBindMailHelper sHelper = null;
	
	/**
	 * Callers set this to one of the two constants below before a download; loadDataDone and
	 * loadDataCancel read it to decide between calling loadFinished and asking for a restart, then
	 * reset it to 0.
	 */
	public int gameStatus = 0;
	public static final int kBindEmailHelperStatusGameStart = 1;
	public static final int kBindEmailHelperStatusGameLoaded = 2;
	
	/**
	 * Maps "nestClass.fieldName" to the resource id found by getResourceID, so each successful
	 * lookup does its reflection only once.
	 */
	private JSONObject resIDCache = new JSONObject(); 
	
	/**
	 * The first call builds the instance and loads the persisted credentials; later calls return
	 * the same object.
	 */
	public static SNSBindMailHelper getHelper()
	{
		if (sHelper == null)
		{
			sHelper = new SNSBindMailHelper();
			sHelper.initHelper();
			sHelper.initSession();
		}
		return sHelper;
	}
	
	private void initHelper()
	{
		bDataJustGot = false;
	}	
	
	/**
	 * Re-reads all four credentials from defaults, replacing the in-memory values, including any
	 * not yet saved.
	 */
	public void initSession()
	{
		readToken();
	}	
	
	public boolean isLoggedIn()
	{
		return remoteDataToken != null;
	}
	
	public boolean isSaveDataJustGot()
	{
		return bDataJustGot;
	}
	
	public void setIsSaveDataJustGot(boolean justGot)
	{
		bDataJustGot = justGot;
	}
	
	/**
	 * Writes all four values together, so the stored email always matches the stored token set.
	 */
	private void saveToken()
	{
		mgr.setNSDefaultValue(BIND_EMAIL, savedEmail);
		mgr.setNSDefaultValue(EMAIL_REMOTE_DATA_TOKEN, remoteDataToken);
		mgr.setNSDefaultValue(EMAIL_REMOTE_DATA_SECRET, remoteDataSecret);
		mgr.setNSDefaultValue(EMAIL_REMOTE_DATA_UID, remoteDataUid);
	}

	private void readToken()
	{
		savedEmail = mgr.getNSDefaultValue(BIND_EMAIL);
		remoteDataToken = mgr.getNSDefaultValue(EMAIL_REMOTE_DATA_TOKEN);
		remoteDataSecret = mgr.getNSDefaultValue(EMAIL_REMOTE_DATA_SECRET);
		remoteDataUid = mgr.getNSDefaultValue(EMAIL_REMOTE_DATA_UID);		
	}	
	
	private void startBind()
	{
		createAuth();
	}
	
	/**
	 * Sends the typed email and password to create or log into an account, using the default
	 * remote secret and the listener's save-data key for the email type.
	 */
	private void createAuth()
	{
		// A busy helper or an empty field ends the call silently, with no dialog and no prompt.
		if (currentTask != CURRENT_TASK_NONE
				|| inputEmail == null
				|| inputPassword == null
				|| inputEmail.length() == 0
				|| inputPassword.length() == 0
				)
		{
			return;
		}
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) 
		    {
		    	currentTask = CURRENT_TASK_NONE;
		    	
		    	try
		    	{
			    	JSONObject obj = new JSONObject(content);
			    	int ret = obj.optInt("ret");
			    	if (ret == SNSRemoteDataHelper.kRemoteDataRequestSucceeded)
			    	{
		    			Log.d("Bind Email", "createRemoteDataAuth onSuccess");
			    		// Success
			    		int newuser = obj.optInt("newuser");
			    		// A new user's credentials are saved at once and the user is offered a
			    		// password backup email. For an existing account they stay in memory until
			    		// showSwitchAccountAlert decides.
			    		if (newuser == 1)
			    		{ 			    			
			    			savedEmail = inputEmail;
			    			remoteDataToken = obj.optString("token");
			    			remoteDataSecret = obj.optString("secret");
			    			remoteDataUid = String.valueOf(obj.optInt("uid"));
			    			saveToken();
			    			showEmailPasswordHint();
			    		}
			    		else
			    		{
			    			savedEmail = inputEmail;
			    			remoteDataToken = obj.optString("token");
			    			remoteDataSecret = obj.optString("secret");
			    			remoteDataUid = String.valueOf(obj.optInt("uid"));
			    			showSwitchAccountAlert();
			    		}
			    	}
			    	else
			    	{
			    		// Each error dialog below reopens the email prompt when dismissed. For an
			    		// unknown code with an empty "msg", nothing is shown and the user is not
			    		// prompted again.
			    		if (ret == SNSRemoteDataHelper.kRemoteDataRequestErrPassword)
			    		{
			    			showPasswordErr();
			    			Log.d("Bind Email", "createRemoteDataAuth failed = " + content);
			    		}
			    		else if (ret == SNSRemoteDataHelper.kRemoteDataRequestErrDeviceMax)
			    		{
			    			showDeviceReachMaxErr();
			    			Log.d("Bind Email", "createRemoteDataAuth failed = " + content);
			    		}
			    		else
			    		{
			    			String msg = obj.optString("msg");
			    			if (msg != null && msg.length() != 0)
			    			{
			    				showCommonError(msg);
			    			}
			    			
			    			Log.d("Bind Email", "createRemoteDataAuth failed = " + content);
			    		}
			    	}
		    	}
		    	catch (JSONException e)
		    	{
		    		// A reply that is not JSON is reported as a network failure; that dialog also
		    		// reopens the prompt.
		    		e.printStackTrace();
		    		showCommonError(mgr.getLocalizedString("Network connection failed, please try again later."));
		    	}
		    }

		    @Override
		    public void onFailure(Throwable error, String content) 
		    {
		    	currentTask = CURRENT_TASK_NONE;
		    	showCommonError(mgr.getLocalizedString("Network connection failed, please try again later."));
		    }
		};
		
		if (inputEmail != null && inputPassword != null)
		{
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			try
			{
				// The service root comes from system config; when assertions are disabled, a
				// missing value goes on to the request call unchecked.
				String url = mgr.getSystemInfoValue("kRemoteDataServiceRoot");
				assert(url != null) : "Please config kRemoteDataServiceRoot in snssystemcofig.txt";
				String saveDataKey = mgr.getGameDataListener().getSavedDataKeyForType(SNSRemoteDataHelper.kSaveDataTypeEmail);
				SNSRemoteDataHelper.getHelper().createRemoteDataAuth(inputEmail, BIND_EMAIL, inputPassword, SNSRemoteDataHelper.REMOTE_DATA_DEFAULT_SECRET, saveDataKey, url, true, handler);
				currentTask = CURRENT_TASK_CREATE;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}		
		}
		
	}	
	
	/**
	 * Outside debug mode, skips the upload while the last successful one is recent. Example:
	 * now=100000 and kLastUpdateAWS=60000 gives 60000 > 56800, so it returns; with 50000 it
	 * uploads. In debug mode it always calls updateData, which still applies its own guards.
	 */
	public void updateDataLazy()
	{
		if (SNSConfigManager.DEBUG_MODE == false)
		{
	    	long now = mgr.getCurrentTime();
	    	int lastUpdate = mgr.getNSDefaultInt("kLastUpdateAWS");
	    	if (lastUpdate > now - 43200)
	    	{
	    		// No data update needed 
	    		return;
	    	}
		}
		updateData();
	}
	
	public void updateData()
	{
		// Needs an idle helper, both credentials and a started game.
		if (currentTask != CURRENT_TASK_NONE || remoteDataToken == null || remoteDataSecret == null
				 || SNSServerHelper.getHelper().getIsGameStarted() == false
			)
		{
			return;
		}
		
		
		SNSGameDataListener data = mgr.getGameDataListener();
		if (data == null)
		{
			return;			
		}
		
		String saveInfo = data.exportToString();
		// An export shorter than 3 characters is treated as having no save data, and nothing is
		// sent.
		if (saveInfo == null || saveInfo.length() < 3)
		{
			return;
		}
		

		int exp = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_EXP);
		int level = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL);
		int leaf = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEAF);
		int gold = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN);
		long saveTime = mgr.getCurrentTime();
		String stats = SNSStatsHelper.getHelper().exportToDictionary().toString();
		
		String userID = mgr.getCurrentUserID();

		JSONObject userInfo = new JSONObject();
		try {
			userInfo.put("UID", userID);
			userInfo.put("Exp", exp);
			userInfo.put("Level", level);			
			userInfo.put("Leaf", leaf);			
			userInfo.put("Gold", gold);
			userInfo.put("SaveTime", saveTime);			
			String deviceInfo = mgr.getDeviceInfo().toString();
			userInfo.put("deviceInfo", deviceInfo); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The user info header carries the UID, resource counts, save time and device info
		// alongside the save.
		String userStr = userInfo.toString();
		
		// Each section is written as |name|length|content. For example, a user info of "{}" gives
		// "|SNSUserInfo|2|{}|SAVEDATA|...". The section names match the keys getRemoteData reads
		// back after mgr.parseSaveDataFromServer.
		final String saveStr = String.format("|SNSUserInfo|%d|%s|SAVEDATA|%d|%s|stat2|%d|%s", userStr.length(), userStr, saveInfo.length(), saveInfo, stats.length(), stats);
		
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) 
		    {
		    	currentTask = CURRENT_TASK_NONE;
			    try
			    {
				    JSONObject obj = new JSONObject(content);
			    	int ret = obj.optInt("ret");
			    	// Success records the upload time that updateDataLazy throttles on. A CAS
			    	// error means the server rejected the cas value sent, and it sets
			    	// kForceLoadAWS to 1. Any other failure only logs, and leaves the time
			    	// unchanged, so the next lazy call tries again.
			    	if (ret == SNSRemoteDataHelper.kRemoteDataRequestSucceeded)
			    	{
			    		// Success
			    		int now = (int) mgr.getCurrentTime();
			    		mgr.setNSDefaultInt("kLastUpdateAWS", now);
			    	}
			    	else
			    	{
			    		if (ret == SNSRemoteDataHelper.kRemoteDataRequestErrCAS)
				    	{
			    			mgr.setNSDefaultInt("kForceLoadAWS", 1);
				    	}
				    	else
				    	{
				    		Log.d("Bind Email", "updateData failed = " + content);
				    	}
			    	}
			    }
			    catch (JSONException e)
			    {
			    	e.printStackTrace();
			    }

		    }

		    @Override
		    public void onFailure(Throwable error, String content) 
		    {
		    	// On network failure nothing is recorded, so the next lazy call retries.
		    	currentTask = CURRENT_TASK_NONE;
		    }
		};

		try {
			// The cas value comes from the game's save listener and is sent with the token and
			// secret.
			String cas = mgr.getGameDataListener().getSavedDataCasValueForType(SNSRemoteDataHelper.kSaveDataTypeEmail);
			String url = mgr.getSystemInfoValue("kRemoteDataServiceRoot");
			assert(url != null) : "Please config kRemoteDataServiceRoot in snssystemcofig.txt";
			SNSRemoteDataHelper.getHelper().updateRemoteData(remoteDataToken, saveStr, remoteDataSecret , cas, null, url, handler);
			currentTask = CURRENT_TASK_UPDATE;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Downloads the bound account's save, writes it locally and imports its user ID and stats;
	 * needs an idle helper and both credentials.
	 */
	public void getRemoteData()
	{
		if (currentTask != CURRENT_TASK_NONE
				|| remoteDataToken == null || remoteDataSecret == null)
		{
			return;
		}
		

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) 
		    {
		    	currentTask = CURRENT_TASK_NONE;
		    	
		    	try
		    	{
			    	JSONObject obj = new JSONObject(content);
			    	int ret = obj.optInt("ret");
			    	if (ret == SNSRemoteDataHelper.kRemoteDataRequestSucceeded)
			    	{
			    		// Success
			    		String val = null;
			    		// Looks for an entity whose uuid equals savedEmail and whose type is
			    		// "email", then takes "val" from its data item keyed
			    		// kRemoteDataKeyDefault. The outer loop does not stop at a match, so a
			    		// later matching entity overrides an earlier one.
			    		JSONArray entities = obj.optJSONArray("entities");
			    		for (int i = 0; i < entities.length(); i++)
			    		{
			    			JSONObject entity = entities.getJSONObject(i);
			    			if (entity != null)
			    			{
			    				String uuid = entity.optString("uuid");
			    				String type = entity.optString("type");
			    				if (uuid != null && type != null && uuid.equals(savedEmail) && type.equals(BIND_EMAIL))
			    				{
			    					JSONArray dataAry = entity.optJSONArray("data");
			    					if (dataAry != null)
			    					{
			    						for (int j = 0; j < dataAry.length(); j++)
			    						{
			    							JSONObject data = dataAry.getJSONObject(j);
			    							String key = data.optString("key");
			    							if (key != null && key.equals(SNSRemoteDataHelper.kRemoteDataKeyDefault))
			    							{
			    								val = data.optString("val");
			    								break;
			    							}
			    						}
			    					}
			    				}
			    			}
			    		}
			    		
			    		// No matching value counts as a failed load and clears the force-load
			    		// flag.
			    		if (val == null || val.length() < 1)
			    		{
			    			loadDataCancel(true);
			    			return;
			    		}

		    			JSONObject val_json = mgr.parseSaveDataFromServer(val);
		    			
		    			String saveDataKey = "SAVEDATA";
		    			String userInfoKey = "SNSUserInfo";
		    			String saveStr = val_json.optString(saveDataKey);
		    			
		    			// A hash mismatch logs the whole response and cancels before anything on
		    			// disk changes.
		    			if (mgr.verifySaveDataWithHash(saveStr) == false)
		    			{
		    				// Data not consistent
		    				mgr.logErrorInfo("invalid save data, try again: " + obj.toString());
		    				loadDataCancel(true);
		    				return;
		    			}
		    			
		    			
		    			// MODE_PRIVATE replaces any existing save.dat, and the stream is closed
		    			// even if the write fails. A write failure cancels before any other state
		    			// is touched.
		    			String fileName = "save.dat";
		    			try
		    			{
		    				OutputStream out = mgr.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);	
		    				try
		    				{
		    					SNSFileUtil.writeTextToOutputStream(out, saveStr);
		    				}
		    				finally
		    				{
		    					out.close();
		    				}
		    			}
		    			catch (Exception e)
		    			{
		    				loadDataCancel(true);
		    				mgr.logException(e);
		    				
				    		return;
		    			}
		    			
		    			// From here on save.dat is already written. A JSONException below, for
		    			// example a user info section that is not JSON, still ends in
		    			// loadDataCancel(true) through the outer catch.
		    			bDataJustGot = true;
		    			// delete the old save stats file
		    			String oldGameStatsFile = SNSStatsHelper.getHelper().getGameStatsFile();
		    			if (mgr.isUserFileExists(oldGameStatsFile))
		    			{
		    				String oldGameStatsFilePath = mgr.getDocumentRootPath() + "/" + oldGameStatsFile;  
		    				mgr.removeUserFileAtPath(oldGameStatsFilePath);
		    			}
		    			
		    			String userInfoStr = val_json.optString(userInfoKey);
		    			JSONObject userInfoJson = new JSONObject(userInfoStr);
		    			String newUID = userInfoJson.optString("UID");
		    			// The downloaded UID replaces the current user ID, and saveConfigInfo
		    			// persists that before the stats are imported.
		    			mgr.setCurrentUserID(newUID);
		    			
		    			mgr.saveConfigInfo();
		    			
		    			String statsStr = val_json.optString("stat2");
		    			JSONObject statsJSN = new JSONObject(statsStr);
		    			// Stats are replaced from the downloaded "stat2" section, then synced,
		    			// stamped with a fresh "main" start time and saved.
		    			SNSStatsHelper.getHelper().importFromDictionary(statsJSN);
		    			SNSStatsHelper.getHelper().syncTotalPay();
		    			
		    			SNSStatsHelper.getHelper().logStartTime("main");
		    			SNSStatsHelper.getHelper().saveStats();
		    			
		    			loadDataDone();
		    			
			    	}	
			    	else
			    	{
			    		loadDataCancel(true);
			    	}
		    	}
		    	catch (JSONException e)
		    	{
			    	loadDataCancel(true);
			    	
		    		e.printStackTrace();
		    	}


		    }

		    @Override
		    public void onFailure(Throwable error, String content) 
		    {
		    	currentTask = CURRENT_TASK_NONE;
		    	// A network failure passes false, so kForceLoadAWS keeps its value and a forced
		    	// load stays pending.
		    	loadDataCancel(false);
		    }
		};


		try
		{
			String url = SNSConfigManager.getConfigManager().getSystemInfoValue("kRemoteDataServiceRoot");
			assert(url != null) : "Please config kRemoteDataServiceRoot in snssystemcofig.txt";
			// The request is keyed by token, account type, secret and savedEmail as the uuid.
			SNSRemoteDataHelper.getHelper().getRemoteData(remoteDataToken, BIND_EMAIL, remoteDataSecret, savedEmail, null, null, url, handler);
			currentTask = CURRENT_TASK_GET;
		}
		catch(Exception e)
		{
			loadDataCancel(true);
			e.printStackTrace();
		}			
	}
	
	/**
	 * Before the game has started, a Toast is used instead of an alert dialog. cleanTag clears the
	 * force-load flag, and a GameStart status still calls loadFinished so startup continues
	 * without remote data.
	 */
	private void loadDataCancel(boolean cleanTag)
	{
		// show error message
		boolean isGameStarted = SNSServerHelper.getHelper().getIsGameStarted();
		if (isGameStarted == false)
		{
			Toast.makeText(mgr.getContext().getApplicationContext(), "Failed to load remote data, please ensure the network is fine.", Toast.LENGTH_LONG).show();
		}
		else
		{

			SNSDialogListener handle = new SNSDialogListener() {
				public void onButtonClick(int idx) 
				{
				}
			};
			mgr.showAlertDialog(mgr.getLocalizedString("Sorry"), mgr.getLocalizedString("Failed to load remote data, please ensure the network is fine."),
					new String[]{mgr.getLocalizedString("OK")}, handle);					
		}
		
		if (cleanTag)
		{
			mgr.setNSDefaultInt("kForceLoadAWS", 0);
		}
		if (gameStatus == kBindEmailHelperStatusGameStart)
		{
			SNSServerHelper.getHelper().loadFinished();
		}
		
		gameStatus = 0;
	}
	
	/**
	 * Marks the data as fresh and clears the force-load flag. During startup it lets the server
	 * helper finish loading; if the game already loaded local data, it asks for a restart.
	 */
	private void loadDataDone()
	{
		bDataJustGot = true;
		mgr.setNSDefaultInt("kForceLoadAWS", 0);
		
		if (gameStatus == kBindEmailHelperStatusGameStart)
		{
			SNSServerHelper.getHelper().loadFinished();
		}
		else if (gameStatus == kBindEmailHelperStatusGameLoaded)
		{
			// the game already runs on local data, so a restart is needed
			showReloadGameRequired();
		}
		gameStatus = 0;
	}
	
	private void promptForEmail()
	{
		promptForEmailWithHint(mgr.getLocalizedString("Enter your email and password:"));
	}
	
	
	private void promptForEmailWithHint(final String hint)
	{
		
		mgr.getContext().runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {		        	
	        	LayoutInflater factory = LayoutInflater.from(mgr.getContext());
	        	View dialogLayout = factory.inflate(getResourceID("layout", "layout_2edit_dialog"), null);
	            
	        	final TextView tipText = (TextView)dialogLayout.findViewById(getResourceID("id", "tip"));
	        	final EditText emailEdit = (EditText)dialogLayout.findViewById(getResourceID("id", "emailEdit"));
	        	final EditText passwordEdit = (EditText)dialogLayout.findViewById(getResourceID("id", "passwordEdit"));
	        	
	        	if (tipText != null )
				{
					tipText.setText(hint);
				}	        	
	        	
	        	if (inputEmail != null)
	        	{
	        		emailEdit.setText(inputEmail);
	        	}
	        	if (inputPassword != null)
	        	{
	        		passwordEdit.setText(inputPassword);
	        	}
	        	
	        	
	        	
	        	AlertDialog.Builder dlg = new AlertDialog.Builder(mgr.getContext());
	            dlg.setTitle(mgr.getLocalizedString("Registration/Log In"));
	            dlg.setIcon(android.R.drawable.ic_dialog_info);
	            dlg.setView(dialogLayout);	         
	            
	            
	            dlg.setPositiveButton(mgr.getLocalizedString("OK"), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int which) 
	                {
	                	inputEmail = emailEdit.getText().toString();
	                	inputPassword = passwordEdit.getText().toString();
	                	
			    		if (inputEmail.length() < 6)
			    		{
			    			showCommonError(mgr.getLocalizedString("Invalid email address, please try again."));	
			    		}
			    		else if (inputPassword.length() < 4)
			    		{
			    			showCommonError(mgr.getLocalizedString("Please enter a password longer than 4 characters and try again."));
			    		}
			    		else if (isValidEmail(inputEmail) == false)
			    		{
			    			showCommonError(mgr.getLocalizedString("Invalid email address, please try again."));
			    		}
			    		else
			    		{
			    			startBind();
			    		}         		        			     	
	                }
	            });
	            // Cancel only closes the dialog, and setCancelable(false) means back or an outside
	            // tap cannot close it.
	            dlg.setNegativeButton(mgr.getLocalizedString("Cancel"), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int which) 
	                {

	                }
	            });
	            dlg.setCancelable(false);	            
		    	try
		    	{
		    		dlg.show();
		    	}
		        catch(Exception e)
			    {
			        e.printStackTrace();
			    }
	        }
	    });
	}
    
    
	/**
	 * Button index 1 (YES) opens the backup email. Either choice then posts
	 * kEmailBindedNotification to the game.
	 */
	private void showEmailPasswordHint()
    {
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
				if (idx == 1)
				{
					composePasswordBackupEmail();
				}
				mgr.getGameDataListener().postNotificationTo2dx("kEmailBindedNotification");
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Save Your Password"), mgr.getLocalizedString("An email contains your password will be sent to your email address. You will need it when you sync your data to a new device."),
				new String[]{mgr.getLocalizedString("NO"), mgr.getLocalizedString("YES")}, handle);		    		
    }
    
	/**
	 * The single Restart button has index 0, which kills the process so the next launch starts
	 * from scratch.
	 */
	private void showExitPromptDialog()
    {
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
		    	// kill the process so the game starts anew
		    	if (idx == 0)
		    	{
		    		android.os.Process.killProcess(android.os.Process.myPid());
		    		System.exit(0);
		    	}
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Reload Game Required"), mgr.getLocalizedString("OK, you must restart the game to continue with the original account."),
				new String[]{mgr.getLocalizedString("Restart")}, handle);		
    }
    
    
	/**
	 * Shown after a download while the game was already running, because the new save.dat only
	 * takes effect on a fresh start.
	 */
	private void showReloadGameRequired()
    {
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
		    	// kill the process so the game starts anew
		    	if (idx == 0)
		    	{
		    		android.os.Process.killProcess(android.os.Process.myPid());
		    		System.exit(0);
		    	}
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Reload Game Required"), mgr.getLocalizedString("You must restart the game to load the newer data."),
				new String[]{mgr.getLocalizedString("Restart")}, handle);		
    }
    
	/**
	 * OK (index 1) persists the pending credentials, sets kForceLoadAWS, clears the session key
	 * and asks for a restart. Cancel wipes the in-memory credentials and inputs. Since savedEmail
	 * is then null, getBindedEmail reloads whatever was persisted before.
	 */
	private void showSwitchAccountAlert()
    {
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
				if (idx == 1)
				{
					saveToken();
					mgr.setNSDefaultInt("kForceLoadAWS", 1);
			    	mgr.clearSessionKey();
			    	showExitPromptDialog();
				}
				else
				{
					// cancel, clean current data
					savedEmail = null;
			    	remoteDataToken = null;
			    	remoteDataSecret = null;
			    	remoteDataUid = null;
			    	inputEmail = null;
			    	inputPassword = null;
				}
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Account Detected"), mgr.getLocalizedString("This account is already associated with previous game data. Would you like to load it now?"),
				new String[]{mgr.getLocalizedString("Cancel"), mgr.getLocalizedString("OK")}, handle);
    }
    
	/**
	 * Each of the three error dialogs reopens the email prompt on any button, so the user can
	 * retry with the last input prefilled.
	 */
	private void showPasswordErr()
    {    	
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
				promptForEmail();
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Invalid email or password"), mgr.getLocalizedString("Invalid email or password, please try again."),
				new String[]{mgr.getLocalizedString("OK")}, handle);
    }	
	
	private void showDeviceReachMaxErr()
    {    	
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
				promptForEmail();
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Sorry"), mgr.getLocalizedString("You have reached the limited device amount for this account."),
				new String[]{mgr.getLocalizedString("OK")}, handle);
    }	
	
	private void showCommonError(String msg)
    {
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
				promptForEmail();
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Sorry"), msg, new String[]{mgr.getLocalizedString("OK")}, handle);

    }	
	
	/**
	 * Prefers an ACTION_SENDTO mailto URI with the address, subject and body URI-encoded. If no
	 * app handles it, it falls back to ACTION_SEND as plain text with the same fields as extras;
	 * both go through a chooser.
	 */
	private void composePasswordBackupEmail()
	{
		mgr.getContext().runOnUiThread(new Runnable() 
		{
			public void run()
			{
				try
				{
					String fmt = "Hi,\nYour account information: \n Email: %s \n Password: %s \n\n Please keep the information in this email safe, and don't forward it to anybody else. This information will be required when you retrieve your game data on a new device or if you accidentally delete the game. \n";
					
					// The game name comes from the "GameName" string, with "AppName" passed as the
					// second argument.
					String gameName = mgr.getLocalizedString("GameName", "AppName");
					String format = "Account information for %s";
					String subject = String.format(format, gameName);
					String devEmail =  inputEmail;
					String [] dests = {devEmail};
					String title = "Send Email";
					format = String.format(fmt, inputEmail, inputPassword);
					Intent mailVia = new Intent(Intent.ACTION_SENDTO);
					String urlStr = "mailto:" + Uri.encode(dests[0]) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(format);
					Uri data = Uri.parse(urlStr);
					mailVia.setData(data);
					List<ResolveInfo> apps = mgr.getContext().getPackageManager().queryIntentActivities(mailVia, 0);
					if (!apps.isEmpty()) 
					{
						mgr.getContext().startActivity(Intent.createChooser(mailVia, title));
					} 
					else 
					{
					    Intent send_intent = new Intent(Intent.ACTION_SEND);
					    String[] tos = {devEmail};
					    send_intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
					    send_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					    send_intent.putExtra(Intent.EXTRA_TEXT, format);
					    send_intent.setType("text/plain");
					    mgr.getContext().startActivity(Intent.createChooser(send_intent, title));
					}
				} 
				catch (Exception e) 
				{
				    e.printStackTrace();
				}
			}
		});
	}
	
	public static boolean isValidEmail(String email)
	{
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9]+[_|_|.]?)*[a-zA-Z0-9]+@([a-zA-Z0-9]+[_|_|.]?)*[a-zA-Z0-9]+\\.[a-zA-Z]{2,4}$");
	     Matcher mat = pattern.matcher(email);
	     return mat.find();
	}
	
	

	/**
	 * Public entry point that opens the email and password prompt.
	 */
	public void bindEmail()
	{
		promptForEmail();
	}
	
	private static final String kIsBindEmailTipShowed = "kIsBindEmailTipShowed";
	
	public boolean isBindEmailTipShowed()
	{
		int isShowed = mgr.getNSDefaultInt(kIsBindEmailTipShowed);
		return isShowed == 1;
	}
	
	/**
	 * Records the tip as shown before displaying it, so it counts even if dismissed. "Later"
	 * (index 0) does nothing; OK opens the prompt.
	 */
	public void showBindEmailTip()
	{
		mgr.setNSDefaultInt(kIsBindEmailTipShowed, 1);
		
		SNSDialogListener handle = new SNSDialogListener() {
			public void onButtonClick(int idx) 
			{
				if (idx == 1)
				{
					promptForEmail();
				}
			}
		};
		mgr.showAlertDialog(mgr.getLocalizedString("Notice"), mgr.getLocalizedString("Sign up with your email to keep your data safe."), 
				new String[]{mgr.getLocalizedString("Later"), mgr.getLocalizedString("OK")}, handle);
	}
	
	/**
	 * When no email is held in memory, it reloads from defaults and returns null if none was ever
	 * saved.
	 */
	public String getBindedEmail()
	{
		if (savedEmail == null)
		{
			initSession();
		}
		
		return savedEmail;
	}
	
	/**
	 * Finds the id by reflection on the app's <package>.R$<nestClass> class. A failed lookup shows
	 * an alert naming the key, returns 0 and is not cached, so the next call tries again. The 0
	 * then goes on to inflate or findViewById.
	 */
	private int getResourceID(String nestClass, String fieldName) 
	{
		
		String key = nestClass + "." + fieldName;
		
		if (resIDCache.has(key)) 
		{
			return resIDCache.optInt(key);
		} 
		else 
		{
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int viewResID = 0;
			try 
			{
				Class<?> clazz = Class.forName(mgr.getPackageID() + ".R$" + nestClass);
				Field field = clazz.getDeclaredField(fieldName);
				viewResID = field.getInt(null);
				resIDCache.put(key, viewResID);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				mgr.showAlertDialog(mgr.getLocalizedString("Alert"), key, new String[]{mgr.getLocalizedString("ok")}, 
						new SNSDialogListener() {
					
					@Override
					public void onButtonClick(int idx) 
					{
						// Do nothing
					}
				});
			}
			return viewResID;	
		}
	}	
}
