package com.quararex.recommend.model.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quararex.recommend.store.RecommendState;

/**
 * The device's identity for the request parameters: SDK level, IMEI, IMSI, phone number and brand.
 * Read once the SDK has a context; telephony values the app may not read stay "".
 */
public class DeviceInfo {
	private static DeviceInfo instance = null;

	/**
	 * Build values need no context, so they are set when the instance is created.
	 */
	public String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
	public String imei = "";
	public String imsi = "";
	public String mobileNumber = "";
	public String mobileBrand = Build.BRAND == null ? "" : Build.BRAND;
	private boolean read = false;

	private DeviceInfo() {
	}

	/**
	 * Synchronized so that two threads never create two instances or read the telephony values
	 * twice.
	 */
	public static synchronized DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		// The read is retried on each call until the SDK has a context.
		if (!instance.read) {
			instance.readTelephony(RecommendState.getInstance().getContext());
		}
		return instance;
	}

	private void readTelephony(Context context) {
		if (context == null) {
			return;
		}
		// Set before reading, so a missing TelephonyManager or permission never causes another
		// try.
		read = true;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return;
		}
		try {
			imei = valueOf(tm.getDeviceId());
			imsi = valueOf(tm.getSubscriberId());
			mobileNumber = valueOf(tm.getLine1Number());
		} catch (SecurityException e) {
			// without READ_PHONE_STATE the ids stay empty
		}
	}

	private static String valueOf(String s) {
		return s == null ? "" : s;
	}
}
