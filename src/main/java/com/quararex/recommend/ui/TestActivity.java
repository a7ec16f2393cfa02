/*
 * Test screen that initialises RecommendAPI with fixed ids, shows whether WiFi is active and how
 * many updates exist, starts RecommendScheduler, and wires three buttons to the settings,
 * recommend and clear-cache listeners.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.api.RecommendScheduler;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.model.net.NetworkUtil;

/**
 * 测试页面
 */
public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name through RecommendHelper at runtime, not
		// through R constants.
		setContentView(RecommendHelper.getLayoutId(this, "main"));

		RecommendAPI.init(this, "YOUR_APP_ID", "9999");
		RecommendAPI.setSdid("1000000");
		RecommendAPI.setPhoneNum("13900000000");
		RecommendAPI.setFromPos(this, 0);

		TextView currentWiFiView = (TextView) findViewById(RecommendHelper
				.getViewId(this, "currentWiFiText"));
		// The text views are optional in the layout, so each is filled only when the lookup finds
		// it.
		if (currentWiFiView != null) {
			currentWiFiView.setText("当前WIFI网络：" + NetworkUtil.isWifi());
		}
		TextView updateCountView = (TextView) findViewById(RecommendHelper
				.getViewId(this, "updateCountText"));
		if (updateCountView != null) {
			updateCountView.setText("可更新数目："
					+ RecommendAPI.getUpdateCount(this));
		}
		
		RecommendScheduler.start(getApplicationContext(), "YOUR_APP_ID", "9999");

		((Button) findViewById(RecommendHelper.getViewId(this,
				"btnOpenSetting")))
				.setOnClickListener(new SettingsClickListener(this));
		((Button) findViewById(RecommendHelper.getViewId(this, "button1")))
				.setOnClickListener(new RecommendClickListener(this));
		((Button) findViewById(RecommendHelper.getViewId(this, "btnClearCache")))
				.setOnClickListener(new ClearCacheClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read again on every resume, so the count reflects changes made while another screen was
		// in front.
		TextView updateCountView = (TextView) findViewById(RecommendHelper
				.getViewId(this, "updateCountText"));
		if (updateCountView != null) {
			updateCountView.setText("可更新数目："
					+ RecommendAPI.getUpdateCount(this));
		}
	}

}
