/*
 * Uploads saved crash logs one file at a time, and also offers a static helper that writes a
 * string to a file under the document root. start lists the configured report directory and reads
 * its first entry. It Base64-encodes the bytes into a formatted debug string and posts that with
 * user and device fields to errorReport.php, with this object as the response handler.
 * curUploadFile links start to the callbacks. onSuccess deletes that file and starts a fresh
 * request, so files drain one per successful post. onFailure only logs and leaves the file for a
 * later start.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.Header;

public class SNSCrashReportRequest extends AsyncHttpResponseHandler
{
	
	
	/**
	 * Returns true only if both the write and the close succeed. Any exception, including the one
	 * from null data, is printed and yields false. The path is appended to the document root text
	 * with no separator added.
	 */
	public static boolean writeToDocumentsFile(String data,String path)
	{
        boolean success = false;
        BufferedOutputStream  pOutput = null;
        
        try
        {
	        byte[] tmp = data.getBytes();
	         
	        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
	  		String fullPath = mgr.getDocumentRootPath() + path;
	  		File f=new File(fullPath);
	    	FileOutputStream fos = new FileOutputStream(f);

	  		pOutput = new BufferedOutputStream(fos);
	         pOutput.write(tmp);
	         success = true;

	     }
	     catch( Exception e )
	     {
	    	 e.printStackTrace();
	         success = false;
	     }
        finally
        {
        	if( pOutput != null )
        	{
				try 
				{
					pOutput.close();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					success = false;
				}
			}
        }
        
        return success;
	}

	
	String crashFilePath="";
	File curUploadFile=null;
	public void start()
	{
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		crashFilePath=mgr.getReportPath();
		File f=new File(crashFilePath);
		// A missing path or a plain file fails this test, and start then does nothing.
		if(f.isDirectory())
		{
			File[] fs=f.listFiles();
			if(fs!=null && fs.length!=0)
			{
				if(fs[0]!=null && fs[0].exists())
				{
					 // Only the first listed entry is sent per request, and listFiles gives no
					 // guaranteed order.
					 curUploadFile=fs[0];
					FileInputStream in;
					String crashLog="";
					try 
					{
						in = new FileInputStream(curUploadFile);
						byte[] data = new byte[in.available()];
						in.read(data);
						crashLog=Base64.encode(data);
						in.close();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						// A read failure returns before posting, so the file stays on disk for the
						// next start.
						return;
					}
					
					 // With crashLog "QUJD" this gives "Exception name:android crash reason:native
					 // code stack trace:QUJD".
					 String szCrashReportLog =String.format("Exception name:%s reason:%s stack trace:%s","android crash","native code",crashLog);
					 String saveStr="none";
					 
					 if(SNSConfigManager.DEBUG_MODE)
					 {
						 mgr.logErrorInfo(String.format("crashLog:%s", szCrashReportLog));
					 }
					 
					 String userID=mgr.getCurrentUserID();
					 String iosVer=SNSMiscUtil.getOSVersion();
					 String country=mgr.getOriginalCountryCode();
					 String clientVer=mgr.getPackageVersion();
					String macAddr=mgr.getLocalMacAddress();
					 String devModel=SNSMiscUtil.getDeviceModel();				
				
					String urlpath=String.format("http://%s/api/errorReport.php",mgr.getConfigValue("kGameServerChina"));
					
					RequestParams params=new RequestParams();
					// Failures from put are swallowed, so the post still goes out with whatever
					// fields were added.
					try
					{
						params.put("UID", userID);
						params.put("iOS", iosVer);
						params.put("ver",clientVer);
						params.put("osType","1");
						params.put("model",devModel);
						params.put("brand", "android");
						params.put("country", country);
						params.put("hmac",macAddr);
						params.put("debugInfo",szCrashReportLog);
						params.put("saveInfo",saveStr);
					}
					catch(Exception e)
					{	
					}
					
					
					mgr.logErrorInfo(params.toString());
					
					SNSHttpHelper.post(urlpath, params, this, 30);
					SNSConfigManager.getConfigManager().logErrorInfo("start request errorReport.php, uploadFile: "+curUploadFile.getPath());
					
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable e, String errorResponse) {

		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request errorReport.php:"+errorResponse);

	}


	@Override
	public void onSuccess(String content) {

		SNSConfigManager.getConfigManager().logErrorInfo("Success to request errorReport.php:"+content);
		if (curUploadFile!=null && curUploadFile.exists()) 
		{
			curUploadFile.delete();
			// A new instance is used so the next upload gets its own curUploadFile; the chain
			// stops when the directory is empty or a post fails.
			new SNSCrashReportRequest().start();
		}

	}

	public void onReceiveHeaders(Header[] headers) {

	}
	
}
