/*
 * Downloads notice images that are missing on the device: small pictures for type 2 notices, and
 * country-specific images for types 4 and 5, all listed in the "noticeInfo" config value. start
 * turns each notice into a descriptor {fileName, remoteVersion, localFileName}, and
 * loadRemoteFiles queues the descriptors that need a download. startDownload and fileLoaded then
 * form a loop over the downloadTask queue: only the head is loading while isLoading is true, and
 * each completion drops the head and starts the next one. The static stopLoading flag halts that
 * loop. reportNoticeRequet separately posts a notice view or click event to the game server.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SNSNoticeInfoRequest implements AsyncFileLoader.FileLoaderCallback
{
	public static final int kSNSNoticeActionTypeView 	= 1;
	public static final int kSNSNoticeActionTypeClick 	= 2;
	
	/**
	 * Static, so stopDownload affects every instance of this class. Nothing here clears it, so
	 * once set, no further downloads start for the life of the process.
	 */
	private static boolean stopLoading = false;
	
	/**
	 * Created on the first call to getSNSNoticeInfoRequest. The public constructor still allows
	 * other instances, and each has its own queue.
	 */
	private static SNSNoticeInfoRequest request = null;
	static JSONObject remoteFilesObj = new JSONObject();
	
	 public interface SNSLoadItemsListener
	{
		public void fileLoadingPercent(String fileName, int percent);
	}
	
	String respHash 			= null;
	private JSONArray 	itemFiles = null;
	/**
	 * FIFO queue of descriptors. While isLoading is true, element 0 is the file being downloaded.
	 */
	private JSONArray 	downloadTask = new JSONArray();
	private boolean isLoading = false;
	@SuppressWarnings("unused")
	private final String kItemFileVerKey = "itemVer";
	
	/**
	 * Both roots are set by loadRemoteFiles and read by startDownload, so loadRemoteFiles must run
	 * before anything is pushed onto the queue.
	 */
	private String localFileRoot = null;
	private String remoteURLRoot = null;

	public static SNSNoticeInfoRequest getSNSNoticeInfoRequest()
	{
		if (request == null) {
			request = new SNSNoticeInfoRequest();
		}
		return request;
	}
	
	public SNSNoticeInfoRequest()
	{
	}
	
	public void start()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		JSONArray noticeList = null;
		String noticeStr = mgr.getConfigValue("noticeInfo");

		// A missing or empty config value loads nothing. A parse error is printed and leaves
		// noticeList null, which also loads nothing.
		if (noticeStr != null && noticeStr.length() > 0) {
			try {
				noticeList = new JSONArray(noticeStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
		if (noticeList != null) {
			JSONArray remoteFiles = new JSONArray();
			for (int i=0; i<noticeList.length(); i++) {
				JSONObject notice = noticeList.optJSONObject(i);
				if (notice != null) {
					int type = notice.optInt("type");
					// For type 2, the remote file name is taken as-is from the notice's picSmall
					// field.
					if (type == 2) { // check smallpic
						int noticeID = notice.optInt("id");
						int ver = notice.optInt("picVer");
						String imageFileName = mgr.getLocalNoticeImageFileName(noticeID, ver);
						String imageFilePath = mgr.getNoticeImagePath() + "/" + imageFileName;
						// An existing local file is skipped here whatever its stored version,
						// since the local name already encodes id and version.
						if (new File(imageFilePath).exists())
							continue;
						
						String fileName = notice.optString("picSmall");
					    // Remote names shorter than 4 characters are skipped, for example "" when
					    // picSmall is absent.
					    if (fileName == null || fileName.length() < 4)
					    	continue;
					    JSONObject obj = new JSONObject();
						try {
							obj.put("fileName", fileName);
							obj.put("remoteVersion", ver);
							obj.put("localFileName", imageFileName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						remoteFiles.put(obj);
					}
					if (type == 4 || type == 5) { // check country-specific image
						int noticeID = notice.optInt("id");
						int ver = notice.optInt("picVer");
						String country = notice.optString("country");
						String countryCode = mgr.getNoticeCountryCode(country);
						String imageFileName = mgr.getLocalNoticeImageFileName(noticeID, ver, countryCode);
						String imageFilePath = mgr.getNoticeImagePath() + "/" + imageFileName;
						if (new File(imageFilePath).exists())
							continue;
						
						String fileExt = notice.optString("picExt");
					    // The remote name is built from id, country code and extension; for
					    // example, id 12, code "us" and ext "png" give "12-us.png".
					    String fileName = noticeID + "-" + countryCode + "." + fileExt;
					    if (fileName == null || fileName.length() < 4)
					    	continue;
					    JSONObject obj = new JSONObject();
						try {
							obj.put("fileName", fileName);
							obj.put("remoteVersion", ver);
							obj.put("localFileName", imageFileName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						remoteFiles.put(obj);
					}
				}
			}
			// This runs even when remoteFiles is empty, so the URL and path roots are still set.
			loadRemoteFiles(remoteFiles);
		}
		
	}
	
	/**
	 * Sets both roots, then queues each descriptor unless its file exists and its stored version
	 * equals remoteVersion. It always returns true.
	 */
	public boolean loadRemoteFiles(JSONArray files)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		localFileRoot = mgr.getNoticeImagePath();
		remoteURLRoot = mgr.getImageServerURL() + "notice";

		for (int i=0; i<files.length(); i++) {
			JSONObject info = files.optJSONObject(i);
			
			if (info == null)
				continue;

			String fileName = info.optString("fileName");
			int remoteVer = info.optInt("remoteVersion");
			String localFileName = info.optString("localFileName");
			// The same key that fileLoaded writes after a successful download, so versions are
			// tracked per remote file name.
			String verKey = "remoteNoticeFileVer-" + fileName;
			
			String localFile = mgr.getNoticeImagePath() + "/" + localFileName;

			File fp = new File(localFile);
			if (fp.exists()) {
				int localVer = mgr.getNSDefaultInt(verKey);
				// When the versions differ, the file is downloaded again to the same local path.
				if (localVer == remoteVer)
					continue;

				mgr.logErrorInfo(fileName + ": localVer=" + localVer
						+ " remoteVer:" + remoteVer);
			} else {
				// A missing file is always queued, whatever version is stored.
				int localVer = mgr.getNSDefaultInt(verKey);
				mgr.logErrorInfo("local file " + localFile
						+ " not exist, start loading: localVer=" + localVer
						+ " remoteVer:" + remoteVer);
			}
			// Every push calls startDownload, but only the first one starts a load; later items
			// wait in the queue.
			pushToLoadingTask(info);
		}
		return true;
	}
	
	/**
	 * Appends a descriptor and tries to start the queue. A null argument is ignored.
	 */
	public void pushToLoadingTask(JSONObject itemObj)
	{
		if (itemObj != null) {
			if (downloadTask == null)
				downloadTask = new JSONArray();
			try {
				downloadTask.put(itemObj);
				startDownload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void stopDownload()
	{
		stopLoading = true;
	}
	
	/**
	 * Returns early when stopped, when a load is in flight, or when the queue is empty. Otherwise
	 * it marks the queue busy and downloads the head.
	 */
	private void startDownload()
	{
		if (stopLoading || isLoading)
			return;
		if (downloadTask == null || downloadTask.length() == 0)
			return;
		
		isLoading = true;
		
		JSONObject obj = downloadTask.optJSONObject(0);
		String fileName = obj.optString("fileName");
		String localFileName = obj.optString("localFileName");
		int ver = obj.optInt("remoteVersion");
		// For example, root ".../notice", name "12-us.png" and version 3 give
		// ".../notice/12-us.png?v=3".
		String url = remoteURLRoot + "/" + fileName + "?v=" + ver;
		String path = localFileRoot + "/" + localFileName;
		AsyncFileLoader loader = new AsyncFileLoader(url, path, this);
		// The descriptor travels with the loader so fileLoaded can read its version and name.
		loader.setUserData(obj);
		loader.load();
	}
	
	@Override
	public void fileLoaded(AsyncFileLoader loader, boolean isSuccess) 
	{
		// When stopped, this returns before clearing isLoading, so the queue stays frozen.
		if (stopLoading)
			return;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		JSONObject obj = (JSONObject) loader.getUserData();

		if (isSuccess) {
			int ver = 0;
		
			if (obj!=null) {
				ver = obj.optInt("remoteVersion");
			}
			String fileName = obj.optString("fileName");
			String verKey = "remoteNoticeFileVer-" + fileName;

			// Storing the version lets later loadRemoteFiles calls skip this file while the file
			// exists.
			mgr.setNSDefaultInt(verKey, ver);
			mgr.logErrorInfo("set " + verKey + ":" + ver);
		}
		
		isLoading = false;
		// Copies elements 1 to n-1 into a new array, dropping the finished head whether it
		// succeeded or failed. A failed file is not retried by this run of the loop.
		JSONArray arr = new JSONArray();
		for (int i=1; i<downloadTask.length(); i++)
			arr.put(downloadTask.opt(i));
		downloadTask = arr;
		// Each completion starts the next item, so the queue drains one file at a time.
		startDownload();
	}
	
	@Override
	public void fileLoadingPercent(AsyncFileLoader loader, int percent) 
	{
	}
	
	/**
	 * Posts the event to noticeReport.php on the game server. The MAC address is sent as "hmac",
	 * "udid" is sent empty, and osType and osVer are fixed at "0".
	 */
	public static void reportNoticeRequet(String noticeID, String actionType)
	{
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        RequestParams params = new RequestParams();
        
        String mac = mgr.getLocalMacAddress();
        String uid = mgr.getCurrentUserID();
        String server = mgr.getGameServerURL();
        String ver = mgr.getPackageVersion();
        String subid = mgr.getSubAppID();
        
        params.put("noticeID", noticeID);
        params.put("actionType", actionType);
        params.put("userID", uid);
        params.put("udid", "");
        params.put("hmac", mac);
        params.put("country", mgr.getOriginalCountryCode());
        params.put("devModel", SNSMiscUtil.getDeviceModel());
        params.put("clientVer", ver);
        params.put("osType", "0");
        params.put("osVer", "0");
        params.put("subID", subid);
        
        String urlpath = server + "noticeReport.php";
        // Only a successful response is handled, and it is just logged.
        SNSHttpHelper.post(urlpath, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
            	mgr.logErrorInfo(content);
            } 
        });
		
	}
	
}
