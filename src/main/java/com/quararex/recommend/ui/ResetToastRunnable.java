/*
 * When run, sets DownloadActivity's toast field back to null and does nothing else.
 */
package com.quararex.recommend.ui;

/**
 * 提示消失后允许再次提示
 */
class ResetToastRunnable implements Runnable {
	final DownloadActivity activity;

	ResetToastRunnable(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.toast = null;
	}
}
