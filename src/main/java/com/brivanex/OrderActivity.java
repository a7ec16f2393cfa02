/*
 * Shows the shop order screen by binding R.layout.order to a ShopOrderViewModel created with this
 * activity. The public helpers for the progress dialog, toasts and resetting the list each post
 * their work with runOnUiThread, so they can be called from any thread. When an activity started
 * from here returns RESULT_OK, this screen closes.
 */
package com.brivanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.ui.PullToRefreshListView;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.ShopOrderViewModel;

import gueei.binding.app.BindingActivity;

public class OrderActivity extends BindingActivity {
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShopOrderViewModel model = new ShopOrderViewModel(this);
		// The model is bound before init() runs, so any observable changes made by init reach the
		// bound views.
		setAndBindRootView(R.layout.order, model);
		model.init();
	}

	/**
	 * The first call creates and shows the fullscreen dialog; while that dialog exists, later
	 * calls only replace its message. progressDialog is only read or written on the UI thread.
	 */
	public void ShowProgressDialog(final String message) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null) {
					progressDialog = new Dialog(OrderActivity.this,
							R.style.Dialog_Fullscreen);
					progressDialog.setCancelable(true);
					progressDialog
							.setContentView(R.layout.fullscreen_progress_dialog);
					TextView txt = (TextView) progressDialog
							.findViewById(R.id.messageLable);
					txt.setText(message);

					progressDialog.show();
				} else {
					TextView txt = (TextView) progressDialog
							.findViewById(R.id.messageLable);
					txt.setText(message);
				}
			}
		});
	}

	public void HideProgressDialog() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.hide();
					progressDialog.dismiss();
					// Clearing the field means the next ShowProgressDialog builds a fresh dialog.
					progressDialog = null;
				}
			}
		});
	}

	public void ShowToast(final String message) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(OrderActivity.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public void ResetListPostion() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.productList);
				// Selecting position 0 scrolls productList back to its first row.
				listView.setSelection(0);
			}
		});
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK closes this screen, whatever the requestCode.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
