/*
 * Posts message 0 to the download activity's handler, then reschedules itself, repeating until its
 * callbacks are removed from that handler.
 */
package com.quararex.recommend.ui;

/**
 * 定时向下载页面发送刷新消息
 */
class DownloadProgressRunnable implements Runnable {
	final DownloadActivity activity;

	DownloadProgressRunnable(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {// 每隔2秒发送一次
		this.activity.handler.sendEmptyMessage(0);
		this.activity.handler.postDelayed(this, 2000L);
	}
}
