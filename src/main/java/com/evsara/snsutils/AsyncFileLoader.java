/*
 * Downloads one URL to a local path on a background thread and reports to a FileLoaderCallback.
 * load starts the thread, and loadFileFromUrl streams the bytes and reports progress capped at 99.
 * It then unpacks .zip files through SNSFileUtil and creates a sibling marker file whose name ends
 * in ~. The result is posted through handler back to the thread that built the loader, where
 * onLoadFinish either reports it or schedules another load.
 */
package com.evsara.snsutils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncFileLoader {
	final static String TAG = "AsyncFileLoader";
	String _fileURL = null;
	String _filePath = null;
	FileLoaderCallback _listener = null;
	/**
	 * Holds 0 to 99 while streaming; 100 is sent only after a zip is unpacked.
	 */
	int percent = 0;
	/**
	 * Counts failed attempts and is never reset, so every failure, including those of later load
	 * calls, uses up the same budget.
	 */
	int retries = 0;
	/**
	 * Bound to the Looper of the constructing thread, so the loader must be created on a thread
	 * that has one; what == 1 means success.
	 */
	Handler handler = new Handler() { 
		@Override  
		public void handleMessage(Message message) { 
			boolean isSuc = false;
			if(message.what == 1) {
				isSuc = true;
			}
			onLoadFinish(isSuc);
		}
    };
    Object userData = null;
    public void setUserData(Object obj) {
    	userData = obj;
    }
    public Object getUserData() {
    	return userData;
    }
	public AsyncFileLoader(String url, String path, FileLoaderCallback listener) {
		_fileURL = url;
		_filePath = path;
		_listener = listener;
	}
	public String getFileURL() {
		return _fileURL;
	}
	public String getFilePath() {
		return _filePath;
	}
	public void load() {
		Thread fileLoader = new Thread() {
			@Override
			public void run() {
				boolean res = loadFileFromUrl();
				int what = 0;
				if(res) {
					what = 1;
				}
				Message message = handler.obtainMessage(what); 			
				handler.sendMessage(message); 
			}
		};
		fileLoader.start();		
	}
	
	public boolean loadFileFromUrl() {	
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		boolean result = false;
        URL url;
        String urlStr = _fileURL;
        try {
            mgr.logErrorInfo("loading "+urlStr);
        	Log.d(TAG,"loadFileFromUrl:"+urlStr);
            url = new URL(urlStr);  
            URLConnection conn = url.openConnection();
            conn.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int fileSize = conn.getContentLength();
            // An unknown length (-1) or an empty body fails the attempt before any file is opened;
            // the percent math below divides by this value.
            if(fileSize <= 0) {
            	return false;
            }
            InputStream in = (InputStream)url.getContent();
            FileOutputStream fout = new FileOutputStream(_filePath);
            int total = 0;
            byte[] buf = new byte[4096];
            int len = in.read(buf);
            while(len > 0) {
            	fout.write(buf, 0, len);
            	total += len;
            	len = in.read(buf);
            	// For example, 8192 of 10000 bytes gives 81; the clamp keeps 100 from being
            	// reported before the load has finished.
            	percent = (int)((float)total / (float)fileSize * 100.0f);
            	if(percent > 99) percent = 99;
            	_listener.fileLoadingPercent(this, percent);
            }
            in.close();          
            fout.close();
            mgr.logErrorInfo("load "+_fileURL+" ok: "+total+" bytes.");
            if(total == 0) {
            	Log.d(TAG,"TotalLen zero:"+total);
            	return false;
            }else {
            	// Only paths ending in .zip are unpacked. After a successful unpack the archive is
            	// deleted and recreated empty, so 0 bytes remain at that path.
            	if(_filePath.substring(_filePath.length()-4).equals(".zip")) {
            		Log.d(TAG,"unzip:"+_filePath);
            		boolean res = SNSFileUtil.unpackZip(_filePath);
            		if(!res) {
            			Log.d(TAG,"Unzip failed:%d"+total);
            			return false;
            		}else {
            			File f = new File(_filePath);
            			res = f.delete();
            			mgr.logErrorInfo("delete file:"+res);
            			res = f.createNewFile();
            			mgr.logErrorInfo("create file:"+res);
            			mgr.logErrorInfo("now file size:"+f.length()+" bytes");
            			_listener.fileLoadingPercent(this, 100);
            			Log.d(TAG,"unzip success:"+_filePath);
            		}
            	}
            }
            // The path-plus-~ marker is created after every successful load, zip or not.
            File f = new File(_filePath+"~");
			f.createNewFile();
        	result = true;  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();
            result = false;
        } catch (Exception e) {  
            e.printStackTrace();
            result = false;
        }
        return result;
    }  
	Handler delayHandler = new Handler();
	private void onLoadFinish(boolean isSuccess) {
		// a failed load is tried again 10 s later, up to 3 times, then reported
		if(isSuccess == true || ++retries > 3) {
			// Trace: after three failures in a row, retries goes 1, 2, 3 and each one schedules a
			// reload; the fourth failure makes it 4 and is reported, which gives four attempts in
			// all.
			_listener.fileLoaded(this, isSuccess);
		}else {
			// The retry runs on the creating thread, and load then starts a fresh worker thread.
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					load();
				}
			}, 10000);
		}
    }
	public interface FileLoaderCallback {
		public void fileLoaded(AsyncFileLoader loader, boolean isSuccessed);
		public void fileLoadingPercent(AsyncFileLoader loader, int percent);
	}
}
