/*
 * Main-thread handler for DownloadActivity: message 0 redraws the list through its adapter and is
 * skipped while the adapter is still null; other messages get only Handler's default handling.
 */
package com.quararex.recommend.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 下载页面的刷新消息（what 0）：在主线程重绘下载列表
 */
class RefreshHandler extends Handler {
	final DownloadActivity activity;

	RefreshHandler(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0 && activity.adapter != null) {
			activity.adapter.notifyDataSetChanged();
		}
		super.handleMessage(msg);
	}
}
