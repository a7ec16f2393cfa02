/*
 * Feeds texts into one MD5 digest. update may be called several times, each text encoded with its
 * charset. digest returns 32 hex characters and resets the digest for the next use.
 */
package com.quararex.location.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of the text fed to it, as lower-case hex: the service's request tokens. */
public class TokenEncoder {

	private final MessageDigest md5;

	public TokenEncoder() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(String text, String charsetName) throws UnsupportedEncodingException {
		md5.update(text.getBytes(charsetName));
	}

	public String digest() {
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// Each byte gives two hex digits, high half first; the 0xf mask drops sign extension,
			// so byte -1 becomes "ff".
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
