/*
 * Hosts the shop screen, binding the shop layout to a ShopViewModel that loads its data right
 * after creation. The activity offers the view model a full-screen progress dialog and a toast.
 * Unlike a helper that posts to the UI thread, these work directly on the caller's thread, so they
 * must be called from the UI thread.
 */
package com.brivanex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.ShopViewModel;

import gueei.binding.app.BindingActivity;

public class ShopActivity extends BindingActivity {
	private ShopViewModel viewModel = null;
	/**
	 * Set before the view model is created, so any helper it calls during init has a context.
	 */
	private Context mContext;
	private Dialog progressDialog;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		viewModel = new ShopViewModel(this);
		setAndBindRootView(R.layout.shop, viewModel);
		viewModel.init();
		// init runs before loadData, so whatever init prepares is ready when loading starts.
		viewModel.loadData();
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
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
		
	/**
	 * Creates the dialog once and reuses it for new messages; it is not shown while the activity
	 * is finishing.
	 */
	public void ShowProgressDialog(String message){		
		if (progressDialog == null){
			progressDialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
			progressDialog.setCancelable(true);
			progressDialog.setContentView(R.layout.fullscreen_progress_dialog);
			TextView txt = (TextView)progressDialog.findViewById(R.id.messageLable);
			txt.setText(message);
			if (!isFinishing()){
				progressDialog.show();
			}
		}else{
			TextView txt = (TextView)progressDialog.findViewById(R.id.messageLable);
			txt.setText(message);
		}
	}
	
	/**
	 * Skipped while finishing, leaving onDestroy to dismiss the dialog.
	 */
	public void HideProgressDialog(){
		if (progressDialog != null
				&& mContext != null
				&& !isFinishing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public void ShowToast(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}	
}
