/*
 * Compresses and inflates whole byte arrays in memory. Each output buffer starts at half or twice
 * the input length plus 64 bytes and grows as needed.
 */
package com.evsara.snsutils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib (deflate with the zlib header and checksum). decompress gives null for data that is not
 * a whole zlib stream.
 */
public class ZLibUtils {
	public static byte[] compress(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) {
		Inflater inf = new Inflater();
		inf.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
		byte[] buf = new byte[4096];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// No output while the inflater needs more input or a dictionary means the data
				// stopped short. Without this return the loop would never finish.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					return null;
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			e.printStackTrace();
			return null;
		} finally {
			inf.end();
		}
	}
}
