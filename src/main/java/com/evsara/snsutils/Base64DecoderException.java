package com.evsara.snsutils;

/**
 * Thrown by Base64.decode when the text is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries the message of the decoder's IllegalArgumentException.
	 */
	public Base64DecoderException(String message) {
		super(message);
	}
}
