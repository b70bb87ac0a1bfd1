/*
 * Wraps javax.crypto: CBCEncrypt and CBCDecrypt both go through desCBC and differ only in cipher
 * mode, while DEC3decrypt builds its triple DES key through a key factory the same way. Each call
 * makes its own cipher, so calls share no state.
 */
package com.evsara.snsutils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES in CBC mode with PKCS5 padding (8-byte key and IV), and triple DES decryption (24-byte
 * key, ECB, PKCS5 padding). A failure gives null.
 */
public class DESUtil {
	public static byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) {
		return desCBC(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv) {
		return desCBC(Cipher.DECRYPT_MODE, data, key, iv);
	}

	/**
	 * DESedeKeySpec uses the first 24 key bytes; a shorter key throws inside the try and gives
	 * null.
	 */
	public static byte[] DEC3decrypt(byte[] data, byte[] key) {
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("DESede");
			Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESedeKeySpec(key)));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * DESKeySpec uses the first 8 key bytes and the IV must be 8 bytes; decrypting with a wrong
	 * key usually fails on padding, and any such failure gives null.
	 */
	private static byte[] desCBC(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(mode, f.generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
