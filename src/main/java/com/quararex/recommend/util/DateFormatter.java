package com.quararex.recommend.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the recommendation server sends them ("yyyy-MM-dd HH:mm:ss", or a day "yyyy-MM-dd",
 * or epoch seconds/milliseconds) and as the screens show them.
 */
public class DateFormatter {
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/** Parses text with pattern, or with the server's formats when pattern is null; null if it fits none. */
	public static Date parse(String text, String pattern) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		text = text.trim();
		// Digits alone are read as epoch time, but only when no pattern is given.
		if (pattern == null && StringUtils.isNumeric(text)) {
			return new Date(parse(Long.parseLong(text)));
		}
		String[] patterns = pattern == null ? PATTERNS : new String[] { pattern };
		// Longest pattern first: SimpleDateFormat.parse ignores trailing text, so trying
		// "yyyy-MM-dd" first would drop the time of day.
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p).parse(text);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/** Epoch milliseconds from a time given in seconds or milliseconds. */
	public static long parse(long time) {
		// Anything below 1e11 counts as seconds, so 1700000000 becomes 1700000000000; zero and
		// negatives pass unchanged.
		return (time > 0 && time < 100000000000L) ? time * 1000L : time;
	}

	public static String format(long time, String pattern) {
		// Uses the device's default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
