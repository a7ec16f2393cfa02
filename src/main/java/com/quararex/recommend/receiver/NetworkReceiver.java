package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.ui.HtmlAppListActivity;

/**
 * Reacts to connectivity and Wi-Fi state broadcasts; connectivity changes reach the HTML list page
 * only on SDK levels above 7.
 */
public class NetworkReceiver extends BroadcastReceiver
{
	protected static IntentFilter	intentFilter;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			Integer sdkLevel = 0;
			String sdkVersion = DeviceInfo.getInstance().sdkVersion;
			// parseInt never returns null, so the null check below always passes; a null or
			// non-numeric version throws here instead.
			Integer value = Integer.parseInt(sdkVersion);
			if (value != null)
			{
				sdkLevel = value;
			}
			// Only levels above 7 forward the change, e.g. 8 does and 7 does not.
			if (sdkLevel.intValue() > 7)
			{
				HtmlAppListActivity act = HtmlAppListActivity.getHtmlAppListActivity();
				if (act != null)
				{
					if (NetworkUtil.isNetworkAvailable())
					{
						act.onNetworkChanged(true);
					}
					else
					{
						act.onNetworkChanged(false);
					}
				}
			}
		}
		else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
		{
			// Enabling Wi-Fi schedules the background task; disabling it does nothing.
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiMan.isWifiEnabled())
			{
				// start background.
				RecommendManager.getInstance().scheduleWifiTask();
			}
		}
	}

	public void register(Context context)
	{
		// The filter is static, so registering a second receiver replaces the shared filter
		// object.
		intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(this, intentFilter);
	}

	public void unregister(Context context)
	{
		context.unregisterReceiver(this);
	}
}
