/*
 * Reads the submitted order's id, then binds two commands that each start the next screen and
 * finish this one, so BACK never returns to the success page. The lifecycle hooks only report
 * sessions to Umeng and Analytics.
 */
package com.brivanex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;

/**
 * Shown once an order is submitted (SubmitOrderViewModel, extra "orderId"): the order's id, a way
 * to view the order (OrderDetailActivity) and a way back home.
 */
public class OrderSuccessActivity extends BindingActivity {
	public String OrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras with "orderId". It is read before setAndBindRootView so
		// that the layout binds to it.
		OrderId = this.getIntent().getExtras().getString("orderId");
		setAndBindRootView(R.layout.order_success, this);
	}

	public Command ViewOrderHandler = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			Intent intent = new Intent(OrderSuccessActivity.this, OrderDetailActivity.class);
			intent.putExtra("orderId", OrderId);
			OrderSuccessActivity.this.startActivity(intent);
			OrderSuccessActivity.this.finish();
		}
	};

	public Command ViewHomeHandler = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			Intent intent = new Intent(OrderSuccessActivity.this, BrivaNexActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing BrivaNexActivity in
			// the task, which drops the order flow from the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			OrderSuccessActivity.this.startActivity(intent);
			OrderSuccessActivity.this.finish();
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
}
