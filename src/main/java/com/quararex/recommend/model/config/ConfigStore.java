package com.quararex.recommend.model.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Server-side versions the SDK last received (mss: server version, mr: recommendation update
 * version), kept in prefs recommend_config and sent with the upload bodies.
 */
public class ConfigStore {
	private static final String PREFS = "recommend_config";
	private final SharedPreferences prefs;

	private ConfigStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * No instance is cached; each call opens the same prefs file.
	 */
	public static ConfigStore load(Context context) {
		return new ConfigStore(context);
	}

	public String getMss() {
		// "0" until a server answer has carried a value.
		return prefs.getString("mss", "0");
	}

	public String getMr() {
		return prefs.getString("mr", "0");
	}

	/** Keeps the versions a server answer carried; null leaves a value as it is. */
	public void update(String mss, String mr) {
		SharedPreferences.Editor editor = prefs.edit();
		if (mss != null) {
			editor.putString("mss", mss);
		}
		if (mr != null) {
			editor.putString("mr", mr);
		}
		// commit writes to disk on the calling thread before returning.
		editor.commit();
	}
}
