package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named SharedPreferences file, keeping each value's type.
 */
public class PrefsUtils {

	/** Stores value under key in the prefs file name; Integer and Long keep their type, anything else is stored as a String. */
	public static void put(Context context, String name, String key, Object value) {
		if (context == null || name == null || key == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		// A null value deletes the key.
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, ((Integer) value).intValue());
		} else if (value instanceof Long) {
			editor.putLong(key, ((Long) value).longValue());
		} else {
			// Boolean, Float and other types become strings, so they read back only as strings.
			editor.putString(key, value.toString());
		}
		// commit writes synchronously, so the value is on disk when put returns.
		editor.commit();
	}

	/** The String under key, "" when missing. */
	public static String getString(Context context, String name, String key) {
		if (context == null || name == null || key == null) {
			return "";
		}
		// getAll lets a value of any stored type come back as its toString; an int 5 reads as "5".
		Object value = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().get(key);
		return value == null ? "" : value.toString();
	}
}
