/*
 * Downloads only the country-specific images of type 4 and 5 notices listed in the "noticeInfo"
 * config value. start builds descriptors {fileName, remoteVersion, localFileName}, and
 * loadRemoteFiles queues those whose file is missing or whose stored version differs.
 * startDownload and fileLoaded then download the queue one file at a time, recording each version
 * under "remoteNoticeFileVer-<fileName>". The static stopLoading flag halts the loop for every
 * instance of this class.
 */
package com.evsara.snsutils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SNSNoticeLoadRequest implements AsyncFileLoader.FileLoaderCallback
{
	/**
	 * Once stopDownload sets this, nothing in the class clears it, so no further loads start.
	 */
	private static boolean stopLoading = false;
	
	/**
	 * Created on the first call to getSNSNoticeLoadRequest; the public constructor can still make
	 * separate instances.
	 */
	private static SNSNoticeLoadRequest request = null;
	static JSONObject remoteFilesObj = new JSONObject();
	
	 public interface SNSLoadItemsListener
	{
		public void fileLoadingPercent(String fileName, int percent);
	}
	
	String respHash 			= null;
	@SuppressWarnings("unused")
	private JSONArray 	itemFiles = null;
	/**
	 * FIFO queue of descriptors. Element 0 is the file in flight while isLoading is true.
	 */
	private JSONArray 	downloadTask = new JSONArray();
	private boolean isLoading = false;
	@SuppressWarnings("unused")
	private final String kItemFileVerKey = "itemVer";
	
	/**
	 * Both roots are set by loadRemoteFiles and used by startDownload, so loadRemoteFiles must run
	 * before any push.
	 */
	private String localFileRoot = null;
	private String remoteURLRoot = null;

	public static SNSNoticeLoadRequest getSNSNoticeLoadRequest()
	{
		if (request == null) {
			request = new SNSNoticeLoadRequest();
		}
		return request;
	}
	
	public SNSNoticeLoadRequest()
	{
	}
	
	public void start()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		JSONArray noticeList = null;
		String noticeStr = mgr.getConfigValue("noticeInfo");

		// A missing, empty or unparsable config value leaves noticeList null, and nothing is
		// loaded.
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
					if (type == 4 || type == 5) { // check country-specific image
						int noticeID = notice.optInt("id");
						int ver = notice.optInt("picVer");
						String country = notice.optString("country");
						String countryCode = mgr.getNoticeCountryCode(country);
						String imageFileName = mgr.getLocalNoticeImageFileName(noticeID, ver, countryCode);
						String imageFilePath = mgr.getNoticeImagePath() + "/" + imageFileName;
						// An existing local file is skipped regardless of its stored version.
						if (new File(imageFilePath).exists())
							continue;
						
						String fileExt = notice.optString("picExt");
					    // For example, id 7, country code "de" and ext "jpg" give "7-de.jpg".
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
			// Runs even for an empty list, so the roots are still set.
			loadRemoteFiles(remoteFiles);
		}
		
	}
	
	/**
	 * Queues each descriptor unless its local file exists with a matching stored version. It
	 * always returns true.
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
			String verKey = "remoteNoticeFileVer-" + fileName;
			
			String localFile = mgr.getNoticeImagePath() + "/" + localFileName;

			File fp = new File(localFile);
			if (fp.exists()) {
				int localVer = mgr.getNSDefaultInt(verKey);
				// A version mismatch downloads the file again to the same path.
				if (localVer == remoteVer)
					continue;

				mgr.logErrorInfo(fileName + ": localVer=" + localVer
						+ " remoteVer:" + remoteVer);
			} else {
				int localVer = mgr.getNSDefaultInt(verKey);
				mgr.logErrorInfo("local file " + localFile
						+ " not exist, start loading: localVer=" + localVer
						+ " remoteVer:" + remoteVer);
			}
			// Only the first push starts a load; the rest wait until fileLoaded advances the
			// queue.
			pushToLoadingTask(info);
		}
		return true;
	}
	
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
	 * Does nothing when stopped, busy or empty. Otherwise it loads the head from
	 * remoteURLRoot/fileName?v=version into localFileRoot/localFileName.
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
		String url = remoteURLRoot + "/" + fileName + "?v=" + ver;
		String path = localFileRoot + "/" + localFileName;
		AsyncFileLoader loader = new AsyncFileLoader(url, path, this);
		// Lets fileLoaded find the finished descriptor's name and version.
		loader.setUserData(obj);
		loader.load();
	}
	
	@Override
	public void fileLoaded(AsyncFileLoader loader, boolean isSuccess) 
	{
		// Returning here leaves isLoading true, so the queue stays frozen after a stop.
		if (stopLoading)
			return;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		JSONObject obj = (JSONObject) loader.getUserData();

		if (isSuccess) {
			int ver = 0;
		
			if (obj != null) {
				ver = obj.optInt("remoteVersion");
			}
			String fileName = obj.optString("fileName");
			String verKey = "remoteNoticeFileVer-" + fileName;

			// The stored version lets later runs skip this file while it exists.
			mgr.setNSDefaultInt(verKey, ver);
			mgr.logErrorInfo("set " + verKey + ":" + ver);
		}
		
		isLoading = false;
		// Rebuilds the queue without its head, for a failure as well as a success, so failed files
		// are not retried in this pass.
		JSONArray arr = new JSONArray();
		for (int i=1; i<downloadTask.length(); i++)
			arr.put(downloadTask.opt(i));
		downloadTask = arr;
		startDownload();
	}
	
	/**
	 * Download progress is ignored.
	 */
	@Override
	public void fileLoadingPercent(AsyncFileLoader loader, int percent) 
	{
	}
	
}
