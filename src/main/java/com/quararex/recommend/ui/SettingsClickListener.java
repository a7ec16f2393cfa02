/*
 * Button handler on the test screen that opens the system wireless settings screen with a standard
 * settings intent.
 */
package com.quararex.recommend.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
	final TestActivity activity;
	
	SettingsClickListener(TestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));// 无线网络设置
	}
}
