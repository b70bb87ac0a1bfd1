/*
 * Creates the log folder when it is missing and opens a file named after the current time, then
 * adds one time-stamped line per println, flushing each line to the file at once; close ends
 * writing.
 */
package com.evsara.snsutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.os.Environment;

/**
 * The push service's debug log: a new file per service start under
 * <external storage>/SNSPushService/log/, one time-stamped line per message.
 */
public class ConnectionLog {
	private String mPath;
	private PrintWriter mWriter;
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public ConnectionLog() throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), "SNSPushService/log");
		// Failing to create the folder throws, so a constructed log always has a folder to write
		// in.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
		mPath = new File(folder, name).getPath();
		// Opened in append mode, so two starts in the same second write to one file instead of the
		// second truncating the first.
		mWriter = new PrintWriter(new FileWriter(mPath, true));
	}

	public String getPath() {
		return mPath;
	}

	public void println(String message) throws IOException {
		mWriter.println(mTimeFormat.format(new Date()) + " " + message);
		mWriter.flush();
		// PrintWriter does not throw on write errors; checkError reports them, and they are turned
		// into IOException here.
		if (mWriter.checkError()) {
			throw new IOException("cannot write " + mPath);
		}
	}

	public void close() throws IOException {
		mWriter.close();
	}
}
