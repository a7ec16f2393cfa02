package com.brivanex;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;

/**
 * First screen of the orders tab: the web host's order history page. The page opens an order's
 * detail through the JS bridge (StartActivityInGroup / StartActivity).
 */
public class OrderHistroyActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is bound before WebViewActivity.onCreate runs, and the page is loaded only
		// after it, the same order ShopReviewsActivity uses.
		setAndBindRootView(R.layout.order_history, this);
		super.onCreate(savedInstanceState);
		loadUrl(getString(R.string.app_dingfan_host) + getString(R.string.url_orderhistory_list));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng is paired on resume and pause; the log session is paired on start and stop.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onEndSession(this);
	}
}
