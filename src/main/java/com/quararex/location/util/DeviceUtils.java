package com.quararex.location.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Facts about the device the location library sends with its requests. */
public class DeviceUtils {

	/** The phone's IMEI/MEID, else its Android id, else "". */
	public static String getImei(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs READ_PHONE_STATE; without it the SecurityException is swallowed
			// and the Android id is used.
			id = tm == null ? null : tm.getDeviceId();
		} catch (SecurityException e) {
		}
		if (id == null || id.length() == 0) {
			// ANDROID_ID can itself be null, hence the final fallback to "".
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The radio's cell kind: 1 = GSM (cid/lac), 2 = CDMA (bid/nid/sid), 0 = none (TelephonyManager's phone type). */
	public static int getPhoneType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as PHONE_TYPE_NONE (0).
		return tm == null ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
	}

	/** The first number inside a text such as "31.2N" or "E 121,47": sign, digits and decimals; "" when it has none. */
	public static String normalizeNumber(String text) {
		// find, not matches: the first number anywhere counts, so "E 121,47" gives "121.47". A
		// null text throws NullPointerException.
		Matcher m = NUMBER.matcher(text);
		return m.find() ? m.group().replace(',', '.') : "";
	}

	/**
	 * Comma decimals are accepted and become dots; a leading "+" is dropped and an exponent is not
	 * matched.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+([.,]\\d+)?");
}
