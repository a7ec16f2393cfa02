/*
 * Shows one order's detail page through WebViewActivity. The intent must carry an "orderId" extra,
 * which is formatted into the detail path and loaded with loadUrl. Opening the screen also clears
 * the order status notification, and ViewHomeHandler returns to the home activity.
 */
package com.brivanex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;

import gueei.binding.Command;

import java.text.MessageFormat;

public class OrderDetailActivity extends WebViewActivity {
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads orderId before loadData needs it; the intent must carry extras, or getExtras()
		// returns null and initParams throws.
		initParams();
		setAndBindRootView(R.layout.order_detail, this);
		super.onCreate(savedInstanceState);
		loadData();
		
		// remove the order status notification
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under OrderStatusService.NOTIFICATION_ID, if it is still
		// shown.
		nm.cancel(OrderStatusService.NOTIFICATION_ID);
		
	}

	public Command ViewHomeHandler = new Command() {

		@Override
		public void Invoke(View view, Object... args) {
			Intent intent = new Intent(OrderDetailActivity.this,
					BrivaNexActivity.class);
			// With CLEAR_TOP, an existing BrivaNexActivity in the task is brought forward and the
			// activities above it are closed; this activity also finishes itself.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			OrderDetailActivity.this.startActivity(intent);
			OrderDetailActivity.this.finish();
		}
	};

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

	private void initParams() {
		Bundle bundle = this.getIntent().getExtras();
		orderId = bundle.getString("orderId");
	}

	private void loadData() {
		// MessageFormat puts orderId into the {0} placeholder of the path resource. For example, a
		// pattern "order/{0}" with id "42" gives "order/42", which is then appended to the host.
		String dataUrl = this.getString(R.string.app_dingfan_host)
				+ MessageFormat
						.format(this.getString(R.string.uri_order_detail),
								orderId);
		loadUrl(dataUrl);
	}
}
