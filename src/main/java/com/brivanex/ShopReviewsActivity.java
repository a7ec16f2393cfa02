package com.brivanex;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;

import gueei.binding.observables.StringObservable;

import java.text.MessageFormat;

/**
 * The reviews of one shop: a web page (app_dingfan_host + uri_shop_reviews, {0} = the shop id)
 * under the shop's name. Started by ShopViewModel.OpenReview with the extras "shopId" and
 * "shopName".
 */
public class ShopReviewsActivity extends WebViewActivity {
	public StringObservable ShopName = new StringObservable();
	private String shopId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras "shopId" and "shopName" are required. ShopName is set before binding so the
		// title shows at once.
		Bundle bundle = this.getIntent().getExtras();
		shopId = bundle.getString("shopId");
		ShopName.set(bundle.getString("shopName"));
		setAndBindRootView(R.layout.shop_reviews, this);
		super.onCreate(savedInstanceState);
		// shopId is a String, so MessageFormat inserts it as it is; a number argument would get
		// grouping, e.g. 1234 becomes "1,234".
		loadUrl(this.getString(R.string.app_dingfan_host)
				+ MessageFormat.format(this.getString(R.string.uri_shop_reviews), shopId));
	}

	@Override
	protected void onResume() {
		super.onResume();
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
