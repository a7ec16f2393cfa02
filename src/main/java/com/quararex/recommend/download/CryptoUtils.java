package com.quararex.recommend.download;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (ECB, PKCS5 padding) with a 24-byte key and Base64 text, for the identifiers the
 * requests carry.
 */
class CryptoUtils {

	/** The data encrypted with key; empty when the key is unusable. */
	static byte[] encrypt(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			// DESede needs a 24-byte key; a key of another length makes init fail and the result
			// empty.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}

	static String encode(byte[] data) {
		// NO_WRAP keeps the Base64 text on one line, with no line breaks inside a parameter.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
