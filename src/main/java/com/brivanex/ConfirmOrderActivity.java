/*
 * Order confirmation screen whose logic lives in ConfirmOrderViewModel. The activity binds the
 * layout to that model, starts it with Init, and exposes progress dialog and toast helpers for the
 * model to call. Each helper hops to the UI thread with runOnUiThread, so it may be called from a
 * background thread.
 */
package com.brivanex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.ConfirmOrderViewModel;

import gueei.binding.app.BindingActivity;

public class ConfirmOrderActivity extends BindingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfirmOrderViewModel viewModel = new ConfirmOrderViewModel(this);
		setAndBindRootView(R.layout.confirm_order, viewModel);
		
		viewModel.Init();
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

	/**
	 * Touched only inside UI-thread runnables, which keeps create, relabel and clear in order.
	 */
	private Dialog progressDialog;

	/**
	 * Builds the dialog on the first call and only relabels it on later calls until
	 * HideProgressDialog clears the field.
	 */
	public void ShowProgressDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new Dialog(ConfirmOrderActivity.this,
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
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (progressDialog != null) {
					progressDialog.hide();
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	public void ShowToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ConfirmOrderActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child screen returning RESULT_OK, whatever the request code, makes this screen
		// return RESULT_OK and close, passing success back to its own caller.
		if(resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
