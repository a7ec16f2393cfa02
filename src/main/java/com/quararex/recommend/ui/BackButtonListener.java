/*
 * Click listener that finishes the activity it was built with, whichever view it is attached to.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.view.View;

/**
 * 返回按钮：关闭当前页面
 */
class BackButtonListener implements View.OnClickListener {
	final Activity activity;

	BackButtonListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
