// Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics SDK, not served by any registry).
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records nothing beyond a log line per call.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + name(context));
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + name(context));
	}

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig " + name(context));
	}

	public static void onError(Context context) {
		Log.i(TAG, "onError (error reports) " + name(context));
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getName();
	}
}
