/*
 * Records an uncaught exception to a crash.log file and then passes it on to the handler that was
 * the default when this object was built, so that handler still runs after the report is written.
 * The report holds the exception, the thread's description, each stack frame indented four spaces,
 * and the direct cause with its frames; deeper causes are not followed.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class SNSExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Activity app = null;
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public SNSExceptionHandler(Activity app) 
	{
		this.app = app;
		defaultUEH =Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) 
	{
		StackTraceElement[] arr = e.getStackTrace();
		String Raghav=t.toString();
        String report = "Exception: "+e.toString()+"\n";
        report += "StackTrace:\n"+Raghav;
        int i;
        for (i=0;i<arr.length;i++ ){
                report +="    " + arr[i].toString() + "\n";
        }
        // Append the cause and its stack trace as well
        Throwable cause = e.getCause();
        if (cause != null) {
                report += "Cause:" + cause.toString() + "\n";
                arr = cause.getStackTrace();
                for (i=0;i<arr.length;i++ ){
                        report +="    " + arr[i].toString() + "\n";
                }
        }
        try 
        {
			 // Opening without append replaces any earlier crash.log, so only the latest report is
			 // kept.
			 FileOutputStream trace = new FileOutputStream(app.getDir("Report", Context.MODE_PRIVATE) + "/crash.log");
			 trace.write(report.getBytes());
			               trace.close();
		} 
		catch (IOException ioe) 
		{
			SNSConfigManager.getConfigManager().logErrorInfo("failed to write crash.log:");
			SNSConfigManager.getConfigManager().logException(ioe);
		}

        defaultUEH.uncaughtException(t, e);
	
		
	}

}
