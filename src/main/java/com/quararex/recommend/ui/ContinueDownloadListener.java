/*
 * Dialog choice that marks the item as waiting for WiFi with status 3, passes the change to
 * DownloadNotifier, then posts message 0 to the activity's handler.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.DownloadNotifier;
import com.quararex.recommend.model.DownloadItem;

/**
 * “WIFI下载”：任务等到连上WiFi后再下载
 */
class ContinueDownloadListener implements DialogInterface.OnClickListener {
	final DownloadActivity activity;
	final DownloadItem item;

	ContinueDownloadListener(DownloadActivity activity, DownloadItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		item.wifiPending = true;
		item.status = 3;
		DownloadNotifier.getInstance().updateOnStateChange(item);
		// what 0 is the message RefreshHandler answers by redrawing the download list.
		activity.handler.sendEmptyMessage(0);
	}
}
