package com.quararex.location.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location library's settings: the application's key, secret and channel (set on the
 * fields), and the log collection policy the server hands out with each upload, kept in the
 * library's preferences.
 */
public class AppConfig {

	private static final String PREFS = "quararex_location";
	private static AppConfig instance = null;

	/**
	 * Empty until the host application sets them; nothing here checks that they were set.
	 */
	public String appKey = "";
	public String appSecret = "";
	public String appChannel = "";

	private final Context context;
	private final SharedPreferences prefs;

	private AppConfig(Context context) {
		// Holds the application context, so the singleton does not keep an Activity alive; the
		// given context is used only when it has none.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context wins; contexts passed on later calls are ignored.
	 */
	public static synchronized AppConfig getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfig(context);
		}
		return instance;
	}

	/** The application's label, or its package name when it has none. */
	public String getAppName() {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null && label.length() > 0 ? label.toString() : context.getPackageName();
	}

	/**
	 * Each setter commits at once and synchronously, blocking the caller until the value is on
	 * disk.
	 */
	public void setIntervalMillis(long millis) {
		prefs.edit().putLong("interval_millis", millis).commit();
	}

	public void setStartHour(int hour) {
		prefs.edit().putInt("start_hour", hour).commit();
	}

	public void setEndHour(int hour) {
		prefs.edit().putInt("end_hour", hour).commit();
	}

	public void setCollectEnabled(boolean enabled) {
		prefs.edit().putBoolean("collect_enabled", enabled).commit();
	}

	public void setUploadEnabled(boolean enabled) {
		prefs.edit().putBoolean("upload_enabled", enabled).commit();
	}
}
