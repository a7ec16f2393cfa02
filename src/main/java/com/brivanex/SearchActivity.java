/*
 * Hosts the shop search screen, whose state and logic live in SearchViewModel; this activity only
 * gives the view model UI helpers. Every helper posts its work with runOnUiThread, so the view
 * model may call them from any thread. Dialogs and toasts use getParent() as their context, so
 * this activity must run inside a parent activity.
 */
package com.brivanex;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.ui.PullToRefreshListView;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.SearchViewModel;

import gueei.binding.app.BindingActivity;

public class SearchActivity extends BindingActivity {
	private Dialog progressDialog;
	/**
	 * Set in onCreate after binding and before viewModel.init, so toasts requested during init can
	 * use it.
	 */
	private SearchActivity self;
	private SearchViewModel viewModel;
	
	/**
	 * Builds the dialog on the parent activity and shows it only when the parent is not finishing;
	 * an existing dialog just gets new text.
	 */
	public void ShowProgressDialog(final String message){	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null){
					progressDialog = new Dialog(getParent(), R.style.Dialog_Fullscreen);
					progressDialog.setCancelable(true);
					progressDialog.setContentView(R.layout.fullscreen_progress_dialog);
					TextView txt = (TextView)progressDialog.findViewById(R.id.messageLable);
					txt.setText(message);
					
					if (!getParent().isFinishing()){
						progressDialog.show();
					}
				}else{
					TextView txt = (TextView)progressDialog.findViewById(R.id.messageLable);
					txt.setText(message);
				}
			}
		});		
	}
	
	/**
	 * If the parent is gone or finishing, the dialog is kept and the field stays set, leaving
	 * onDestroy to dismiss it.
	 */
	public void HideProgressDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null){
					if (getParent() != null && !getParent().isFinishing()){
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		});
	}
	
	public void ShowToast(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {						
				Toast.makeText(self.getParent(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Scrolls the shopList view back to its first row, for example after a new search replaces the
	 * results.
	 */
	public void ResetListPostion(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {						
				PullToRefreshListView shopListView = (PullToRefreshListView)findViewById(R.id.shopList);
				shopListView.setSelection(0);
		}});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = new SearchViewModel(this);
		setAndBindRootView(R.layout.shop_search, viewModel);
		self = this;
		viewModel.init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	    // Runs on every resume, including the first one right after init in onCreate.
	    viewModel.reInit();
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
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
}
