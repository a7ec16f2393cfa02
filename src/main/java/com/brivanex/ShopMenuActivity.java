/*
 * Hosts the shop menu screen, binding the shop_menu_view layout to a ShopMenuViewModel that is
 * held only during onCreate, so the view model reaches the activity through these public helpers.
 * Each helper posts its work with runOnUiThread, so it may be called from a background thread. The
 * progressDialog field is created on the first show, reused for later messages, and cleared on
 * hide or in onDestroy.
 */
package com.brivanex;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.ui.PullToRefreshListView;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.ShopMenuViewModel;

import gueei.binding.app.BindingActivity;

public class ShopMenuActivity extends BindingActivity {
	//用于显示数据进度条控件
	private Dialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a local; after binding, the layout and the helper calls keep it reachable.
		ShopMenuViewModel viewModel = new ShopMenuViewModel(this);
		setAndBindRootView(R.layout.shop_menu_view, viewModel);
		viewModel.init();
	}
	
	/**
	 * The first call creates and shows the dialog; later calls while it exists only swap the
	 * message.
	 */
	public void ShowProgressDialog(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null){
					progressDialog = new Dialog(ShopMenuActivity.this, R.style.Dialog_Fullscreen);
					progressDialog.setCancelable(true);
					progressDialog.setContentView(R.layout.fullscreen_progress_dialog);
					TextView txt = (TextView)progressDialog.findViewById(R.id.messageLable);
					txt.setText(message);
					progressDialog.show();
				}else{
					TextView txt = (TextView)progressDialog.findViewById(R.id.messageLable);
					txt.setText(message);
				}
			}
		});		
	}
	
	/**
	 * While the activity is finishing the dialog is left alone and onDestroy dismisses it instead.
	 */
	public void HideProgressDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null
						&& ShopMenuActivity.this != null
						&& !ShopMenuActivity.this.isFinishing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
	
	public void ShowToast(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {						
				Toast.makeText(ShopMenuActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Scrolls the productList view back to the top, for example after the list contents are
	 * replaced.
	 */
	public void ResetListPostion(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {						
				PullToRefreshListView listView = (PullToRefreshListView)findViewById(R.id.productList);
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
	protected void onDestroy() {
		// Closes a dialog still showing so it does not outlive the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
}
