package com.quararex.recommend.util;

public class StringUtils {

	/** True for null, "" and blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** True for a non-empty string of decimal digits. */
	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits, and there is no length limit, so a
			// later parse as long may overflow.
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
