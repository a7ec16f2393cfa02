/*
 * Click listener that hands every click to the recommendation activity's retry method and holds no
 * state of its own.
 */
package com.quararex.recommend.ui;

import android.view.View;

/**
 * 刷新按钮：重新加载当前页面的数据
 */
class RefreshButtonListener implements View.OnClickListener {
	final RecmdAppActivity activity;

	RefreshButtonListener(RecmdAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.retry();
	}
}
