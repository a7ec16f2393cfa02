package com.quararex.recommend.model.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quararex.recommend.store.RecommendState;

/**
 * The device's network state, read from the ConnectivityManager of the SDK's context. The
 * instance's fields (network type and operator name) go into the upload bodies.
 */
public class NetworkUtil {
	public String networkType = "";
	public String networkName = "";

	private NetworkUtil() {
	}

	/** A fresh snapshot of the current network. */
	public static NetworkUtil getInstance() {
		// A new object on every call, so its fields show the network as it is right now.
		NetworkUtil util = new NetworkUtil();
		util.networkType = getNetworkType();
		Context context = RecommendState.getInstance().getContext();
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a context or an operator name, networkName stays "".
			if (tm != null && tm.getNetworkOperatorName() != null) {
				util.networkName = tm.getNetworkOperatorName();
			}
		}
		return util;
	}

	private static NetworkInfo activeNetwork() {
		Context context = RecommendState.getInstance().getContext();
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no context, no ConnectivityManager or no active network; callers
		// treat null as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** "wifi", "mobile" (or the mobile subtype's name), "" when offline. */
	public static String getNetworkType() {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String sub = info.getSubtypeName();
		// The mobile subtype is lowercased, so "LTE" gives "lte"; an empty subtype gives "mobile".
		return (sub == null || sub.length() == 0) ? "mobile" : sub.toLowerCase();
	}

	/** True when online on the same kind of network as prevType. */
	public static boolean isNetworkReady(String prevType) {
		String type = getNetworkType();
		// Being offline is never ready, even when prevType is also ""; the type check ignores
		// case, so "LTE" matches "lte".
		return type.length() > 0 && type.equalsIgnoreCase(prevType);
	}
}
