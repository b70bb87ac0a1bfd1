package com.evsara.snsutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Text files (UTF-8), a download in the background, and unpacking a zip beside itself.
 */
public class SNSFileUtil {

	/**
	 * The whole text of the stream, or null if it cannot be read. The stream is left open.
	 */
	public static String readTextFromInputStream(InputStream in) {
		try {
			// The reader is not closed, so the caller's stream stays open. Decoding is always
			// UTF-8, whatever the platform default is.
			Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = r.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the text as UTF-8; the caller closes the stream.
	 */
	public static void writeTextToOutputStream(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * The text of the file, or null if it is missing or cannot be read.
	 */
	public static String readTextFromFile(String path) {
		File f = new File(path);
		// A directory or a missing path gives null without throwing.
		if (!f.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				// A read error gives null inside readTextFromInputStream, and the file is still
				// closed here.
				return readTextFromInputStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the file with the text; true if it was written.
	 */
	public static boolean writeTextToFile(String path, String text) {
		try {
			// Opening truncates an existing file. A write that fails after this leaves the file
			// empty or partly written and returns false.
			FileOutputStream out = new FileOutputStream(path);
			try {
				writeTextToOutputStream(out, text);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads url to destPath on a thread of its own, then calls back from that thread with
	 * the path as result, or null if the download failed.
	 */
	public static void downloadFile(final String url, final String destPath, final SNSFBFuncCallback callback) {
		new Thread() {
			@Override
			public void run() {
				String result = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						FileOutputStream out = new FileOutputStream(destPath);
						try {
							copy(in, out);
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					result = destPath;
				} catch (IOException e) {
					e.printStackTrace();
					// A failed download deletes whatever part was written, so destPath never holds
					// half a file.
					new File(destPath).delete();
				}
				// The callback runs on the download thread, not the main thread. It runs on
				// failure too, with null as the result.
				callback.onFuncCompleted(result, null);
			}
		}.start();
	}

	/**
	 * Unpacks the zip into the folder that holds it; true if every entry was written.
	 */
	public static boolean unpackZip(String zipPath) {
		try {
			// Entry names are resolved against the canonical folder of the zip itself.
			File folder = new File(zipPath).getParentFile().getCanonicalFile();
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
			try {
				ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {
					File f = new File(folder, e.getName()).getCanonicalFile();
					if (e.isDirectory()) {
						// A directory entry only creates folders and writes no file.
						f.mkdirs();
						continue;
					}
					// An entry's folders may have no directory entry of their own, or it may come
					// later in the zip, so they are made here.
					f.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(f);
					try {
						// copy stops at the end of the current entry. zin stays open for the next
						// getNextEntry.
						copy(zin, out);
					} finally {
						out.close();
					}
				}
			} finally {
				zin.close();
			}
			// True means no IOException was thrown. The results of mkdirs are not checked.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
