/*
 * When run, marks the activity's page as not loaded and posts message 3 to the activity's handler.
 */
package com.quararex.recommend.ui;

/**
 * 页面加载超时：按加载失败处理
 */
class LoadTimeoutRunnable implements Runnable {
	final HtmlBaseActivity activity;

	LoadTimeoutRunnable(HtmlBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.pageLoaded = false;
		activity.handler.sendEmptyMessage(3);
	}
}
