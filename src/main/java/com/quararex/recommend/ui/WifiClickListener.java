/*
 * Click listener whose only action is calling DownloadActivity.toggleWifiDownload, whatever view
 * was clicked.
 */
package com.quararex.recommend.ui;

import android.view.View;

/**
 * WiFi图标：切换“仅在WiFi下下载”
 */
class WifiClickListener implements View.OnClickListener {
	final DownloadActivity activity;

	WifiClickListener(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleWifiDownload();
	}
}
