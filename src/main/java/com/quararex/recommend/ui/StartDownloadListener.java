/*
 * Dialog choice that clears the item's WiFi wait, sets status 5 and posts message 0 to redraw the
 * list; unlike the WiFi choice, it does not call DownloadNotifier.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.model.DownloadItem;

/**
 * “确定”：不在WiFi下也立即下载，任务排入下载队列
 */
class StartDownloadListener implements DialogInterface.OnClickListener {
	final DownloadActivity activity;
	final DownloadItem item;

	StartDownloadListener(DownloadActivity activity, DownloadItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		item.wifiPending = false;
		item.status = 5;
		activity.handler.sendEmptyMessage(0);
	}
}
