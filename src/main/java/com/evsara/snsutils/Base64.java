package com.evsara.snsutils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks). Decoding skips white space
 * and refuses anything else that is not Base64.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			// White space is removed first, so line-wrapped Base64 decodes.
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	public static byte[] decode(byte[] s) throws Base64DecoderException {
		// ISO-8859-1 maps each byte to one char, so the bytes pass through unchanged.
		return decode(new String(s, StandardCharsets.ISO_8859_1));
	}
}
