/*
 * Checks whether the item configuration is out of date, fetches it from the game server, saves
 * each configured item list as a hashed file, and queues downloads of remote resource files.
 * start() compares stored and remote versions and either finishes at once or sends an HTTP GET
 * whose result arrives in onSuccess or onFailure. onSuccess writes the item files and passes the
 * remote-file list to loadRemoteFiles, which filters entries by language and sub-app and queues
 * outdated ones. Downloads run one at a time: startDownload loads the first queued name, and
 * fileLoaded stores its version, removes it from the queue and starts the next. One shared
 * instance comes from getSNSLoadItemsRequest, and the remote file map and stop flag are static.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//获取道具json
public class SNSLoadItemsRequest extends AsyncHttpResponseHandler implements AsyncFileLoader.FileLoaderCallback {
	
	private static SNSLoadItemsRequest request = null;
	/**
	 * Maps each remote file ID to an object holding fileName and remoteVer. loadRemoteFiles fills
	 * it, and fileLoaded and fileLoadingPercent search it to turn a file name back into a version
	 * or an ID.
	 */
	static JSONObject remoteFilesObj = new JSONObject();
	/**
	 * Once stopDownload sets this, startDownload starts nothing and both loader callbacks return
	 * at once. Nothing in this class clears it.
	 */
	private static boolean stopLoading = false;
	
	public static SNSLoadItemsRequest getSNSLoadItemsRequest()
	{
		if(request == null)
			request = new SNSLoadItemsRequest();
		return request;
	}
	
	private SNSLoadItemsListener listener = null;
	private SNSApplicationListener appDelegate = null;
	public void setSNSLoadItemsListener(SNSLoadItemsListener l){
		listener = l;
	}
	public void setAppDelegate(SNSApplicationListener app)
	{
		appDelegate = app;
	}
	/**
	 * The request is skipped only when all three hold: forceLoad is 0, the versions match, and
	 * localVer is positive. With remote 5, local 5 and force 0 it finishes at once, but a local
	 * version of 0 always sends a request. The local key includes the device language, so each
	 * language keeps its own version.
	 */
	public void start(SNSApplicationListener app)
	{
		setAppDelegate(app);
		SNSConfigManager inst = SNSConfigManager.getConfigManager();
		int remoteVer = inst.getConfigInt("itemVer");
		String localKey = "itemVerLocal-" + SNSMiscUtil.getDeviceLanguage();
		int localVer = inst.getConfigInt(localKey);
		int forceLoad = inst.getNSDefaultInt("kDownloadItemRequired");
		if (forceLoad == 0 && remoteVer == localVer && localVer>0)
		{
			loadSucceed();
			return;
		}
		// Kept in a field because onSuccess walks these same names to read the response.
		itemFiles = inst.getRemoteConfigFileNames();
		if(itemFiles == null || itemFiles.length() == 0)
		{
			loadSucceed();
			return;
		}
		// A forced load sends version 0, as though nothing were stored locally.
		if(forceLoad == 1)
			localVer = 0;
		String userID = inst.getCurrentUserID();
		String server = inst.getGameServerURL();
		String urlpath = server+"getItemList.php";
		inst.logErrorInfo("request url:" + urlpath);
		RequestParams p = new RequestParams();
		p.put("itemVer", String.valueOf(localVer));
		p.put("userID", userID);
		inst.logErrorInfo(p.toString());
		// This object is the response handler, so the result arrives in onSuccess or onFailure.
		SNSHttpHelper.get(urlpath, p, this);
	}
	private void loadSucceed()
	{		
		SNSServerHelper.getHelper().loadFinished();
	}
	/**
	 * Failure makes the same completion call as success, so the caller goes on either way.
	 */
	private void loadFailed()
	{
		SNSServerHelper.getHelper().loadFinished();
	}
	private final String kItemFileVerKey = "itemVer";
	
	@Override
	public void onSuccess(String content) {
		SNSConfigManager inst = SNSConfigManager.getConfigManager();
		try {
			JSONObject resp = new JSONObject(content);
			// A response whose itemVer is missing or JSON null is rejected before any file is
			// written.
			if (resp.isNull(kItemFileVerKey))
			{
				inst.logErrorInfo("invalid response of getItemList.php: \n" + content);
				loadFailed();
				return;
			}
			String itemPath = inst.getConfigPath();
			// Each configured name is also the response key of its item array. A missing or empty
			// array is logged and skipped without failing the whole load.
			for (int i=0; i<itemFiles.length(); i++)
			{
				String aKey = itemFiles.optString(i);
				JSONArray items = resp.optJSONArray(aKey);
				if(items == null || items.length()==0){
					inst.logErrorInfo(aKey + " not exists!");
					continue;
				}
				// 保存道具字段信息
				String fieldsKey = aKey + "_fields";
				JSONArray fields = resp.optJSONArray(fieldsKey);
				if(fields != null && fields.length() > 0){
					// Field lists are stored in defaults under the name plus "_fields", for
					// example "items_fields" for the key "items".
					inst.setNSDefaultValue(fieldsKey, fields.toString());
				}
				boolean loadImageOK = true;
				String fileFieldKey = "kConfigFileField-" + aKey;
				inst.getSystemInfoDict(fileFieldKey);
				if(!loadImageOK){
					continue;
				}
				
				// The check runs before the path is built, so a key such as "../x" cannot put the
				// file outside the config folder.
				if (!isInsideFolder(itemPath, aKey + "_new")) {
					inst.logErrorInfo("invalid item key: " + aKey);
					continue;
				}
				// The data is written to the name plus "_new", with a hash added by
				// addHashToSaveData.
				String file = itemPath + "/"+aKey+"_new";
				String text = items.toString();
				// 计算hash
				text = inst.addHashToSaveData(text);
				boolean res = SNSFileUtil.writeTextToFile(file, text);
				inst.logErrorInfo("save to "+file+" res:" + res);
			}
			
			// 下载remoteFiles
			JSONArray remoteFiles = resp.optJSONArray("item_remotefiles");
			// The list is queued for download and also saved, wrapped in an object under
			// item_remotefiles, before the app delegate reloads its config. appDelegate must
			// already have been set through start or setAppDelegate.
			if(remoteFiles != null && remoteFiles.length() > 0){
				loadRemoteFiles(remoteFiles);
				String file = itemPath + "/item_remotefiles";
				String text = "{\"item_remotefiles\":" + remoteFiles.toString() + "}";
				// 计算hash
				text = inst.addHashToSaveData(text);
				boolean res = SNSFileUtil.writeTextToFile(file, text);
				inst.logErrorInfo("save to "+file+" res:" + res);
				
				//重新加载道具json配置
				appDelegate.loadConfigFiles();
			}
			
			// Saved only after every file is written, so an exception above keeps the old version
			// and the next start retries. If itemVer is not a number, optInt stores 0, and the
			// localVer > 0 check makes the next start request again.
			inst.setConfigInt("itemVerLocal-" + SNSMiscUtil.getDeviceLanguage(), resp.optInt(kItemFileVerKey));
			inst.saveConfigInfo();
			
			
			// When kDownloadItemRequired is 1, completion is not signalled here.
			int forceLoad = inst.getNSDefaultInt("kDownloadItemRequired");
			if(forceLoad == 0)
				loadSucceed();
			
		} catch (Exception e) {
			inst.logErrorInfo("failed to parse response of getItemList: \n" + content);
			inst.logException(e);
			loadFailed();
		}
	}
	/**
	 * Sets localFileRoot and remoteURLRoot for startDownload. For each entry it picks a file name,
	 * applies the filters, compares versions, and then records or queues the file. It returns true
	 * in every case.
	 */
	public boolean loadRemoteFiles(JSONArray files)
	{
		SNSConfigManager inst = SNSConfigManager.getConfigManager();
		
		String lang = SNSMiscUtil.getDeviceLanguage();
		String subID = inst.getSubAppID();
		
		String groupid = inst.getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
		// When the game group parameter is "2", the sub-app IDs listed here are treated as "0" by
		// the subID filters below.
		if(groupid != null && groupid.equals("2"))
		{
			if(subID != null && (subID.equals("60") || subID.equals("61") || subID.equals("62") || subID.equals("70") || subID.equals("71") || subID.equals("72")))
				subID = "0";
		}
		
		localFileRoot = inst.getItemImagePath();
		remoteURLRoot = inst.getImageServerURL() + "general";
		for (int i=0; i<files.length(); ++i)
		{
			JSONObject info = files.optJSONObject(i);
			
			if (info != null)
			{
				String fileName = info.optString("RemoteFileAndroid");
				String fileID = info.optString("ID");
				if (fileName==null || fileName.length() == 0)
					fileName = info.optString("RemoteFile");
				// With HD resources the Android name is replaced by an iPad variant, chosen by
				// whether the group is "1". The variant is used even when empty, and the entry is
				// then skipped.
				if (inst.isUseHDResource()) {
					String groupType = inst.getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
					if (groupType != null && groupType.equals("1")) {
						fileName = info.optString("iPadRemoteFile");
					}
					else {
						fileName = info.optString("iPad3RemoteFile");//groupType= 2
						}
				}
				
				if (fileName == null || fileName.length() == 0)
					continue;
				if (!isInsideFolder(localFileRoot, fileName))
				{
					inst.logErrorInfo("invalid remote file name: " + fileName);
					continue;
				}
				boolean skip = false;
				// check lang
				String fileLang = info.optString("lang");
				// lang keeps the entry only for the listed languages and exLang drops it for them.
				// subID and excludeSubID do the same for the sub-app ID. Lists are comma
				// separated, and an empty field sets no limit; for example, lang "en,fr" on a "de"
				// device skips the entry.
				if (fileLang!=null && fileLang.length() > 0)
				{
					skip = true;
					String[] arr = fileLang.split(",");
					if (SNSStringUtil.stringArrayExists(arr, lang))
					{
						skip = false;
					}
				}
				if (skip)
					continue;
				
				fileLang = info.optString("exLang");
				if (fileLang != null && fileLang.length() > 0)
				{
					String[] arr = fileLang.split(",");
					if (SNSStringUtil.stringArrayExists(arr, lang))
					{
						skip = true;
					}
				}
				
				if (skip)
					continue;
				
				// check subGroup
				String fileSubID = info.optString("subID");
				if (fileSubID != null && fileSubID.length() > 0)
				{
					skip = true;
					String[] arr = fileSubID.split(",");
					if (SNSStringUtil.stringArrayExists(arr, subID))
					{
						skip = false;
					}
				}
				if (skip)
					continue;
				
				fileSubID = info.optString("excludeSubID");
				if (fileSubID != null && fileSubID.length() > 0)
				{
					String[] arr = fileSubID.split(",");
					if (SNSStringUtil.stringArrayExists(arr, subID))
					{
						skip = true;
					}
				}
				
				if (skip)
					continue;

				//获取下载文件的版本
				int remoteVer = Integer.parseInt(info.optString("RemoteFileVer"));
				if (inst.isUseHDResource()) {
					String groupType = inst.getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
					if (groupType != null && groupType.equals("1")) {
						remoteVer = Integer.parseInt(info.optString("iPadRemoteFileVer"));
					}
					else {
						remoteVer = Integer.parseInt(info.optString("iPad3RemoteFileVer"));}
				}
				
				//获取本地存储的版本
				int localVer;
				String verKey = "remoteFileVer-" + fileName;
				
				// check local file
				String localFile = localFileRoot + "/" + fileName;
				
				//获取本地下载文件
				File fp = new File(localFile + "~");
				// Presence is checked on localFile plus "~". The entry is skipped only when that
				// file exists and its stored version equals remoteVer; otherwise it is queued
				// whatever version is stored.
				if(fp.exists())
				{
					localVer = inst.getNSDefaultInt(verKey);
					if (localVer != remoteVer)
						inst.logErrorInfo(fileName + ": localVer=" + String.valueOf(localVer) + " remoteVer:" + String.valueOf(remoteVer));
					else
						continue;
				}
				else
				{
					localVer = inst.getNSDefaultInt(verKey);
					inst.logErrorInfo("local file " + localFile + " not exist, start loading" + ": localVer=" + String.valueOf(localVer) + " remoteVer:" + String.valueOf(remoteVer));
				}
				// The entry is recorded under its ID before the download mode is chosen, so
				// version and progress lookups work for manual files too.
				JSONObject obj = new JSONObject();
				try {
					obj.put("fileName", fileName);
					obj.put("remoteVer", remoteVer);
					remoteFilesObj.putOpt(fileID, obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// download this file
				//manual 1 不自动下载
				int manualDownload = info.optInt("manual");
				// Entries with manual 1 are not queued. Their info is stored under
				// "manual-info-<ID>", and downloadRemoteFileManual can fetch such a file directly.
				if(manualDownload == 1){
					String key = String.format("manual-info-%s", fileID);
					inst.setNSDefaultValue(key, obj.toString());
				}else{
					// start task
					pushToLoadingTask(fileName,remoteVer);
				}
			}
		}
		return true;
	}

	@Override
	public void onFailure(Throwable e, String errorResponse) {
		SNSConfigManager inst = SNSConfigManager.getConfigManager();
		inst.logErrorInfo("Failed to request syncSave2.php:" + errorResponse);
		// Any HTTP failure ends the load through loadFailed.
		loadFailed();
	}
	
	private JSONArray itemFiles = null;
	String respHash = null;

	/**
	 * Keeps the value of the Sg-Hash-Info header in respHash. The name match is exact and
	 * case-sensitive, and the last match wins.
	 */
	public void onReceiveHeaders(Header[] headers) {
		SNSConfigManager.getConfigManager();
		for (int i=0; i<headers.length; ++i)
		{
			Header h = headers[i];
			if (h.getName().compareTo("Sg-Hash-Info") == 0)
				respHash = h.getValue();
		}
		
	}
	
	//-------------------------------------------------------
	// 下载远程文件
	//-------------------------------------------------------
	
	private JSONObject downloadTask = new JSONObject();

	/**
	 * Keeps downloads to one at a time. startDownload sets it and fileLoaded clears it.
	 */
	private boolean isLoading = false;
	private String localFileRoot = null;
	private String remoteURLRoot = null;
	/**
	 * The queue is a JSONObject keyed by file name, so pushing a name that is already queued
	 * replaces its version instead of adding a duplicate. startDownload does nothing while a
	 * download is running.
	 */
	public void pushToLoadingTask(String fileName, int version)
	{
		if(fileName == null)
			return;
		if(downloadTask == null)
			downloadTask = new JSONObject();
					
		try {
			downloadTask.put(fileName, version);
			startDownload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void stopDownload(){
		stopLoading = true;
	}
	private void startDownload()
	{
		if (stopLoading || isLoading || downloadTask == null || downloadTask.length() == 0)
			return;
		isLoading = true;
		
		if (localFileRoot == null || remoteURLRoot == null)
		{
			localFileRoot = SNSConfigManager.getConfigManager().getItemImagePath();
			remoteURLRoot = SNSConfigManager.getConfigManager().getImageServerURL()+"general";
		}
		
		// Only this first name is loaded. It stays in the queue until fileLoaded removes it.
		String file = downloadTask.names().optString(0);//取任务队列中的第一个文件名称
		
		// A name that leaves the folder is dropped, and the next one is tried through recursion.
		if (!isInsideFolder(localFileRoot, file))
		{
			downloadTask.remove(file);
			isLoading = false;
			startDownload();
			return;
		}
		
		String url = remoteURLRoot+"/"+file;
		String path = localFileRoot + "/" + file;
		AsyncFileLoader loader = new AsyncFileLoader(url, path, this);
		loader.setUserData(file);
		loader.load();
	}
	
	/**
	 * Fetches one file directly without using the queue or isLoading. Because the name is not
	 * queued, fileLoaded finds its version through remoteFilesObj.
	 */
	public void downloadRemoteFileManual(String fileName, int ver)
	{
		if (localFileRoot == null || remoteURLRoot == null)
		{
			localFileRoot = SNSConfigManager.getConfigManager().getItemImagePath();
			remoteURLRoot = SNSConfigManager.getConfigManager().getImageServerURL()+"general";
		}
		
		if (fileName == null || !isInsideFolder(localFileRoot, fileName))
			return;
		
		String url = remoteURLRoot+"/"+fileName;
		String path = localFileRoot + "/" + fileName;
		AsyncFileLoader loader = new AsyncFileLoader(url, path, this);
		loader.setUserData(fileName);
		loader.load();
	}
	
	/**
	 * Resolves both paths canonically, following ".." and symlinks, and requires the target to
	 * begin with the root plus a separator. Root "/a" with name "../b" gives "/b" and fails. The
	 * added separator stops "/ab" from matching "/a", and an IOException counts as outside.
	 */
	private static boolean isInsideFolder(String root, String fileName)
	{
		try {
			String base = new File(root + "/").getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			String target = new File(root + "/" + fileName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	

	@Override
	public void fileLoaded(AsyncFileLoader loader, boolean isSuccess) {
		if (stopLoading){
			return;
		}
		SNSConfigManager inst = SNSConfigManager.getConfigManager();
		String fileName = (String)(loader.getUserData());
		if(isSuccess){
			int ver = 0;
			if(downloadTask != null && downloadTask.has(fileName)){
				ver = downloadTask.optInt(fileName);
			}else{
				JSONArray keyArray = remoteFilesObj.names();
				if(keyArray != null){
					for(int i=0; i<keyArray.length(); i++){
						String fileID = keyArray.optString(i);
						JSONObject obj = remoteFilesObj.optJSONObject(fileID);
						String val = obj.optString("fileName");
						if(val.equals(fileName)){
							ver = obj.optInt("remoteVer");
							break;
						}
					}
				}
			}
			String verKey = "remoteFileVer-" + fileName;
			//保存version版本号
			inst.setNSDefaultInt(verKey, ver);
			inst.logErrorInfo("set " + verKey + ":" + String.valueOf(ver));
		}
		isLoading = false;
		// Only a queued name is removed before the next download starts. It is removed on failure
		// as well as success.
		if(downloadTask.has(fileName)){
			downloadTask.remove(fileName);
			startDownload();
		}
	}
	
	@Override
	public void fileLoadingPercent(AsyncFileLoader loader, int percent) {
		if (stopLoading){
			return;
		}
		String fileName = (String)(loader.getUserData());
		if(listener == null || remoteFilesObj == null)
			return;
		JSONArray keyArray = remoteFilesObj.names();
		if(keyArray == null || keyArray.length() == 0)
			return;
		for(int i=0; i<keyArray.length(); i++){
			String fileID = keyArray.optString(i);
			JSONObject obj = remoteFilesObj.optJSONObject(fileID);
			String val = obj.optString("fileName");
			if(val.equals(fileName)){
				listener.fileLoadingPercent(fileID,percent);
				break;
			}
		}
	}

	/**
	 * Receives download progress keyed by remote file ID, with the percent passed on from
	 * AsyncFileLoader.
	 */
	public interface SNSLoadItemsListener{
		//下载百分比
		public void fileLoadingPercent(String fileID, int percent);
	}
}
