// Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update SDK, no update server can be had).
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * update() answers "no update" (status 1) to the listener, later on the main looper as the SDK
 * does, and never shows a dialog.
 */
public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static final int NO_UPDATE = 1;
	private static volatile UmengUpdateListener listener;
	private static volatile boolean updateOnlyWifi = true;
	private static volatile boolean autoPopup = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void update(Context context) {
		// Ignores the Wi-Fi flag, unlike Umeng, which answers 2 when off Wi-Fi.
		Log.i(TAG, "update check (onlyWifi=" + updateOnlyWifi + ", autoPopup=" + autoPopup + "): no update");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				UmengUpdateListener l = listener;
				if (l != null) {
					l.onUpdateReturned(NO_UPDATE, new UpdateResponse());
				}
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		Log.i(TAG, "showUpdateDialog: no update to show");
	}
}
