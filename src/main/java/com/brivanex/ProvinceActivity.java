/*
 * Shows a list of provinces loaded from CityService on a background task and, on a tap, opens
 * CitiesActivity for the chosen province. GetDataTask shows a full-screen progress dialog, fetches
 * the list off the UI thread, then hides the dialog and either fills ProvinceItems or finishes
 * with a toast when the fetch gave nothing. The progressDialog field is shared by the show, hide
 * and onDestroy paths, and each of them nulls it after dismissing so it is not reused. A RESULT_OK
 * coming back from the cities screen is passed on to this activity's own caller.
 */
package com.brivanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.remote.CityService;
import com.brivanex.utils.Analytics;
import com.brivanex.vo.Province;
import com.brivanex.vo.ProvinceCollection;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.collections.ArrayListObservable;

public class ProvinceActivity extends BindingActivity {
	/**
	 * Bound to the list in provinces_view; it stays empty until GetDataTask delivers a non-null
	 * result.
	 */
	public ArrayListObservable<Province> ProvinceItems = new ArrayListObservable<Province>(Province.class);
	
	public Command ProvinceItemClick = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			// args[1] is taken as the clicked row's position and must be an Integer index into
			// ProvinceItems; other argument shapes throw here.
			Province selectedItem = ProvinceItems.get((Integer)args[1]);
			Intent intent = new Intent(ProvinceActivity.this, CitiesActivity.class);
			intent.putExtra("province", selectedItem);
			// Started for a result so that onActivityResult can see whether a city was picked;
			// request code 0 is not checked there.
			ProvinceActivity.this.startActivityForResult(intent, 0);
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAndBindRootView(R.layout.provinces_view, this);
		init();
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
		// Only RESULT_OK closes this screen and hands the same result to whoever started it, so a
		// pick made two screens deep reaches the caller; backing out of the cities screen keeps
		// the province list open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds at most one dialog; null means nothing is on screen.
	 */
	private Dialog progressDialog;
	@Override
	protected void onDestroy() {
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	private void init(){
		new GetDataTask().execute();
	}
	
	/**
	 * Creates and shows the dialog on the first call; a later call while it is open only replaces
	 * the message text.
	 */
	private void showProgressDialog(String message){
		if (progressDialog == null){
			progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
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
	
	/**
	 * Nulling the field lets the next showProgressDialog build a fresh dialog.
	 */
	private void hideProgressDialog(){
		if (progressDialog != null){
			progressDialog.hide();
			progressDialog.dismiss();			
			progressDialog = null;
		}
	}
	
	private class GetDataTask extends AsyncTask<Object, Integer, ProvinceCollection> {
		
		@Override
		protected void onPreExecute() {
			showProgressDialog("");
			super.onPreExecute();
		}

		@Override
		protected ProvinceCollection doInBackground(Object... params) {
			
			ProvinceCollection provinceList= null;
			
			// Any failure, including one while constructing the service, is logged and turned into
			// a null result rather than thrown.
			try {
				CityService cityService = new CityService(ProvinceActivity.this);
				provinceList = cityService.GetProvinceList();
			} catch (Exception ex) {
				Log.e(ProvinceActivity.class.getName(), ex.getMessage(), ex);
			}
			
			return provinceList;
		}
				
		@Override
		protected void onPostExecute(ProvinceCollection result) {
			hideProgressDialog();
			
			// A null result is the single failure signal, so a failed fetch closes the screen
			// instead of leaving an empty list.
			if (result == null){
				Toast.makeText(ProvinceActivity.this, "获取数据失败，请重试..", Toast.LENGTH_SHORT).show();
				ProvinceActivity.this.finish();
			}else{
				// Replaces the whole observable contents at once with the fetched provinces.
				ProvinceItems.setArray(result.toArray(new Province[0]));
			}			
			super.onPostExecute(result);
		}
	}		
}
