/*
 * Turns text into a 32-character lower-case hex MD5 string, with null counted as empty text. If
 * MD5 or UTF-8 is unavailable, it falls back to a non-negative decimal string of hashCode.
 */
package com.quararex.recommend.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/** Lower-case hex MD5 of the UTF-8 text (used as a file name). */
	public static String hash(String text) {
		if (text == null) {
			text = "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first; the masks undo sign
				// extension, so byte 0xA5 gives 'a' then '5'.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// hashCode is widened to long before abs, so Integer.MIN_VALUE still gives a positive
			// number.
			return String.valueOf(Math.abs((long) text.hashCode()));
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(Math.abs((long) text.hashCode()));
		}
	}
}
