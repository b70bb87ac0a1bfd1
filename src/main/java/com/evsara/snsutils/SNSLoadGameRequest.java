/*
 * Downloads the saved game from the server and writes it to save.dat. The request is signed from
 * the action, the current time and the session key. The response is checked twice: first its hash
 * against the save string and ID, then the save data itself. A failed data check asks for the next
 * backup, up to five requests. Every outcome, success or failure, ends in the server helper's
 * loadFinished.
 */
package com.evsara.snsutils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.OutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSLoadGameRequest extends AsyncHttpResponseHandler {

	String respHash = null;
	private int loadBackupSaveID = 0;
	
	public void start()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		// With uploads disabled or no session key, no request is sent and the load reports
		// finished at once.
		int disable = mgr.getConfigInt("kDisableUploadSave");
		if(disable == 1)
		{
			loadFailed();
			return;
		}
		
		String sessionKey = mgr.getConfigValue("sessionKey"); 
		if(sessionKey == null || sessionKey.length() == 0)
		{
			loadFailed();
			return;
		}
		int localSaveID = mgr.getSaveID();
				
		int loadSave = mgr.getConfigInt("loadSave");
		int saveID = mgr.getConfigInt("saveID");
		// Two config key spellings are accepted, and the first one wins when it is nonzero.
		if(saveID == 0)
			saveID = mgr.getConfigInt("saveId");
		// A positive loadSave forces the configured save ID in place of the local one.
		if(loadSave > 0) localSaveID = saveID;
		String action = "load";		
		long time = mgr.getCurrentTime();
				
		// For example, "load-1700-abc" is MD5-hashed and then passed through the native hash to
		// form sig.
		String stringToMd5 = String.format("%s-%d-%s",action, time, sessionKey);
		String md5String = MD5Util.getMD5String(stringToMd5);
		String hash  = SNSJNIHelper.getHelper().getHashOfString(md5String);

		mgr.getSubAppID();
		
		if(SNSConfigManager.DEBUG_MODE)
		{
		}
		
		String baseURL = mgr.getGameServerURL();
		String urlpath = baseURL + "syncSave2.php";
		
		mgr.logErrorInfo("request url:"+urlpath);
		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("saveID", String.valueOf(localSaveID));
		params.put("time",String.valueOf( time));		
		params.put("loadOldSave", String.valueOf( loadBackupSaveID));
		
		params.put("sessionKey",sessionKey);
		params.put("sVer","3");
		params.put("osType","1");
		
		params.put("sig",hash);		
		SNSHttpHelper.post(urlpath, params, this);		
	}
	public SNSLoadGameRequest()
	{
		// The first request asks for backup 1; each retry sends the next number as loadOldSave.
		loadBackupSaveID = 1;
	}
	
	private void loadFailed()
	{
		SNSServerHelper.getHelper().loadFinished();
	}
	
	@Override
	public void onFailure (Throwable error, String content)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.logErrorInfo("Failed to request syncSave2.php:"+content);
		loadFailed();		
	}
	@Override
	public void onSuccess (String serverString)
	{		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		try
		{		
			JSONObject jsonRet = new JSONObject(serverString);
			
			String t = jsonRet.optString("userID");
			if(t == null)
			{
				mgr.logErrorInfo("invalid response of syncSave2: \n" + serverString);
				loadFailed();
				return;
			}
			int success = jsonRet.optInt("success");
			String saveStr = jsonRet.optString("save");
			String hash = jsonRet.optString("userKey");
			int newSaveID = jsonRet.optInt("saveID");
			// A response is accepted only with success 1 and a nonzero saveID.
			if(success!=1 || saveStr == null || hash == null || newSaveID == 0)
			{
				mgr.logErrorInfo("invalid saveStr of syncSave2: \n" + serverString);
				loadFailed();
				return;
			}
			
			// The expected userKey is rebuilt from the save string and its ID in the same way as
			// the request signature.
			String stringToMd5 = MD5Util.getMD5String(saveStr+"-"+newSaveID);
			String serverHash  = SNSJNIHelper.getHelper().getHashOfString(stringToMd5);
			
			
			if(serverHash.equals(hash) == false)
			{						
				mgr.logErrorInfo("invalid hash of syncSave2: \n" + serverString);
				loadFailed();
				return;
			}
								
			JSONObject jsonVal = mgr.parseSaveDataFromServer(saveStr);
			saveStr = jsonVal.optString("SAVEDATA");
			
			//if the save data can not be verified, try to download the other backup
			success = 1;
			if(mgr.verifySaveDataWithHash(saveStr) == false)
			{
				success = 0;
				mgr.logErrorInfo("invalid save data, try again:\n" + jsonVal.toString());
			}
			
			// Trace: backup 1 fails, so the count goes to 2 and start() sends again. After backup
			// 5 fails, the count is 6 and loading gives up, so at most five requests are made.
			if(success==0)
			{
				loadBackupSaveID++;
				if(loadBackupSaveID > 5)
				{
					loadFailed();
					return;
				}
				
				start();
				return;
			}
			
			int loadSave = mgr.getConfigInt("loadSave");
			// The forced-load flag is cleared only after the response hash and the save data pass,
			// so a rejected response keeps it set and a backup retry still asks for the forced save.
			if(loadSave > 0) mgr.setConfigInt("loadSave",0);
			
			mgr.logErrorInfo("request syncSave2 ok: \n" + serverString);
			
			// A count above 1 means a backup was used. The save is marked as recovered, and the
			// current save ID is recorded as the minimum upload ID.
			if(loadBackupSaveID == 1)
			{
				mgr.setConfigInt("kIsRecoveredSaveFile", 0);
			}
			else
			{
				mgr.setConfigInt("kIsRecoveredSaveFile", 1);
				int saveID = mgr.getSaveID();
				mgr.setConfigInt("kMinUploadSaveID", saveID);
			}
			
			//write data to save.dat file
			String encFileName = "save.dat"; 
			OutputStream outs;
			try {
				// MODE_PRIVATE replaces any existing save.dat instead of appending.
				outs = mgr.getContext().openFileOutput(encFileName, Context.MODE_PRIVATE);
				try {
					SNSFileUtil.writeTextToOutputStream(outs,saveStr);
				} finally {
					outs.close();
				}
			} catch (Exception e) {	
				mgr.logException(e);
			}
			// This runs even if writing the file failed, because that exception is only logged.
			SNSServerHelper.getHelper().loadFinished();

		}
		catch (Exception e)
		{
			mgr.logErrorInfo("failed to parse response of syncSave2: \n" + serverString);
			mgr.logException(e);
			loadFailed();
			return;
		}
	}
	
     /**
      * The response hash header is kept when present; if it appears more than once, the last one
      * wins.
      */
     public void onReceiveHeaders (Header[] headers)
     {
		 SNSConfigManager.getConfigManager();
		 for(int i = 0;i < headers.length; ++i) {
	        	Header h = headers[i];
	        	if(h.getName().compareTo("Sg-Hash-Info") == 0) {
	        		respHash = h.getValue();
	        	}
		 }
     }
}
