package com.brivanex.utils;

import android.content.Context;
import android.util.Log;

/**
 * Usage-session hooks called from the screens' onStart/onStop, next to the Umeng calls. No
 * analytics service is configured for them, so a session is written to the log only.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public static void onStartSession(Context context) {
		// The simple class name tags the session with its screen, e.g. "OrderSuccessActivity".
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}
}
