/*
 * Pins each codec helper to well-known digests, a published DES vector and the JDK's own ciphers,
 * so a rewrite must stay byte-identical; plain JUnit, with no Android runtime.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * MD5 hex, Base64, DES-CBC, triple DES and zlib as the server exchanges and the engine use them.
 */
public class SNSCodecTest {
	/**
	 * Each pair of hex digits gives one byte, so "0F" is 15 and an 8-byte block needs 16 digits.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void md5IsLowerCaseHexOfUtf8() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.getMD5String(""));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6",
				MD5Util.getMD5String("The quick brown fox jumps over the lazy dog"));
		// A non-ASCII character is hashed from its UTF-8 bytes.
		assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", MD5Util.getMD5String("\u00e9"));
		// Each byte gives two digits with any leading zero kept: 0x0f is "0f".
		assertEquals("000fabff", MD5Util.bufferToHex(new byte[] { 0x00, 0x0f, (byte) 0xab, (byte) 0xff }));
	}

	@Test
	public void base64RoundTripAndBadInput() throws Exception {
		// 100 bytes encode to 136 characters, 34 groups of 4, on one line.
		String enc = Base64.encode(new byte[100]);
		assertFalse(enc.contains("\n"));
		assertArrayEquals(new byte[100], Base64.decode(enc));
		assertArrayEquals("hello".getBytes(), Base64.decode("aGVsbG8=".getBytes()));
		try {
			Base64.decode("aGV$bG8=");
			throw new AssertionError("no Base64DecoderException");
		} catch (Base64DecoderException expected) {
		}
	}

	@Test
	public void desCbcMatchesKnownVectorAndJavax() throws Exception {
		// FIPS 81 style vector: key 133457799BBCDFF1, block 0123456789ABCDEF -> 85E813540F0AB405;
		// with a zero IV the first CBC block is that block, then one block of PKCS5 padding
		byte[] out = DESUtil.CBCEncrypt(hex("0123456789ABCDEF"), hex("133457799BBCDFF1"), new byte[8]);
		// Eight plain bytes plus a full padding block make 16.
		assertEquals(16, out.length);
		assertArrayEquals(hex("85E813540F0AB405"), java.util.Arrays.copyOf(out, 8));

		byte[] key = "DES_KEY_".getBytes();
		byte[] plain = "{\"uid\":\"42\",\"name\":\"player\"}".getBytes(StandardCharsets.UTF_8);
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// The key doubles as the IV.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
		byte[] byJavax = c.doFinal(plain);
		assertArrayEquals(byJavax, DESUtil.CBCEncrypt(plain, key, key));
		assertArrayEquals(plain, DESUtil.CBCDecrypt(byJavax, key, key));
		// Five bytes are not a whole block, so decrypt gives null instead of throwing.
		assertNull(DESUtil.CBCDecrypt(new byte[5], key, key));
	}

	@Test
	public void tripleDesDecryptsJavaxCiphertext() throws Exception {
		// 24 bytes make the three 8-byte DES keys; ECB takes no IV.
		byte[] key = "engine-stand-in-des-key!".getBytes(StandardCharsets.US_ASCII);
		byte[] plain = "1:50,2:100,3:250".getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		assertArrayEquals(plain, DESUtil.DEC3decrypt(c.doFinal(plain), key));
	}

	@Test
	public void zlibRoundTrip() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 500; i++) {
			sb.append("{\"level\":").append(i).append("},");
		}
		byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] packed = ZLibUtils.compress(data);
		// 0x78 opens a zlib header for deflate with a 32 KB window, so compress writes the zlib
		// wrapper, not raw deflate.
		assertEquals(0x78, packed[0] & 0xff);
		assertArrayEquals(data, ZLibUtils.decompress(packed));
		// A stream cut in half and non-zlib bytes both give null.
		assertNull(ZLibUtils.decompress(java.util.Arrays.copyOf(packed, packed.length / 2)));
		assertNull(ZLibUtils.decompress("not zlib".getBytes()));
	}
}
