/*
 * Click listener that opens DownloadActivity from the recommendation screen with a plain explicit
 * intent that carries no extras.
 */
package com.quararex.recommend.ui;

import android.content.Intent;
import android.view.View;

/**
 * 下载管理按钮：打开下载列表
 */
class DownloadListButtonListener implements View.OnClickListener {
	final RecmdAppActivity activity;

	DownloadListButtonListener(RecmdAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, DownloadActivity.class));
	}
}
