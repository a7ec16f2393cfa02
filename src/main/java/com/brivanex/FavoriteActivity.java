/*
 * Lists the user's favorite shops, loading them from UserShopFavoriteService on a background task
 * and binding them to Items, with HasData telling the layout whether the list is empty. Refresh,
 * onCreate and the retry dialog all go through loadData, the retry by way of a Handler message.
 * Tapping a row opens ShopActivity with that shop's id. Long-pressing asks to delete, and
 * DeleteTask calls the service and then removes the row locally on success. Dialogs, toasts and
 * the shop intent are built on getParent(), so this screen has to run as a child of a hosting
 * activity.
 */
package com.brivanex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.remote.UserShopFavoriteService;
import com.brivanex.rest.YWMRestClientException;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.UserShopFavoriteItem;
import com.brivanex.vo.UserShopFavorite;
import com.brivanex.vo.UserShopFavoriteCollection;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;

public class FavoriteActivity extends BindingActivity{
	private Dialog progressDialog;
	/**
	 * Bound list rows, each wrapping one UserShopFavorite; the whole list is replaced after each
	 * load and shrinks by one row per delete.
	 */
	public ArrayListObservable<UserShopFavoriteItem> Items = new ArrayListObservable<UserShopFavoriteItem>(UserShopFavoriteItem.class);	
	/**
	 * Starts true, so the empty-state view stays hidden until the first load has finished.
	 */
	public BooleanObservable HasData  = new BooleanObservable(true);
	/**
	 * Created in onCreate; any message it receives reruns loadData, which is how the retry dialog
	 * reloads.
	 */
	private Handler handler;
	public Command Refresh = new Command(){
		@Override
		public void Invoke(View arg0, Object... arg1) {
			loadData();			
		}		
	};
	public Command ItemLongPressedHandler = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			// args[1] carries the position of the pressed row.
			final int index = ((Integer)args[1]).intValue();
			
			AlertDialog dialog = new AlertDialog.Builder(FavoriteActivity.this.getParent())
			.setTitle("删除收藏店铺")
			.setMessage("是否删除?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only the row index goes to the task; the favorite's server id is read from
					// Items in doInBackground.
					new DeleteTask().execute(index);					
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
			
			
		}
	};
	public Command ItemClickedHandler = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			UserShopFavoriteItem item = Items.get(((Integer)args[1]).intValue());
			UserShopFavorite fav = item.getUserShopFavorite();
			Intent intent = new Intent(FavoriteActivity.this.getParent(), ShopActivity.class);
			// ShopActivity receives the shop id as a string extra, so shop 42 is sent as "42".
			intent.putExtra("id", Integer.toString(fav.getShopId()));
			startActivity(intent);		
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.setAndBindRootView(R.layout.favorite, this);
        
        handler= new Handler(){
        	@Override
        	public void handleMessage(Message msg){
        		loadData();
        		super.handleMessage(msg);
        	}
        };
        loadData();
        
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Because super is never called, this activity does no default key handling, such as
		// finishing on Back, and false reports every key as unhandled.
		return false;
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
	private void loadData(){
		GetDataTask dataTask = new GetDataTask();
		// No arguments: doInBackground never reads them.
		dataTask.execute();
	}
	public void ShowProgressDialog(String message) {
		// Created and shown only on the first call; later calls while it is open only change the
		// message, so overlapping tasks share one dialog.
		if(progressDialog == null){
			progressDialog = new Dialog(this.getParent(),R.style.Dialog_Fullscreen);
			
			progressDialog.setCancelable(true);
			progressDialog.setContentView(R.layout.fullscreen_progress_dialog);
			TextView txt = (TextView) progressDialog.findViewById(R.id.messageLable);
			txt.setText(message);
			progressDialog.show();
		}else{
			TextView txt = (TextView) progressDialog.findViewById(R.id.messageLable);
			txt.setText(message);
		}
	}

	public void HideProgressDialog() {
		// Skipped while the activity is finishing, which leaves the field set; otherwise it is
		// cleared so the next ShowProgressDialog builds a fresh dialog.
		if(progressDialog != null && this != null && !this.isFinishing()){
			progressDialog.dismiss();
			progressDialog = null;
		}			
	}
	public void ShowToast(String message) {
		Toast.makeText(this.getParent(), message,Toast.LENGTH_SHORT).show();
	}
	private class GetDataTask extends AsyncTask<Object, Integer, UserShopFavoriteCollection> {
		/**
		 * Set when the service call throws; onPostExecute reads it to choose between showing data,
		 * offering a retry and showing the failure toast.
		 */
		private YWMRestClientException error;
		@Override
		protected void onPreExecute() {
			ShowProgressDialog("");
			super.onPreExecute();
		}
		@Override
		protected UserShopFavoriteCollection doInBackground(Object... arg0) {
			UserShopFavoriteService service = new UserShopFavoriteService(FavoriteActivity.this);
			UserShopFavoriteCollection result = null;
    		try {
				result = service.GetList();
			} catch (YWMRestClientException e) {
				error = e;
				Log.e(FavoriteActivity.class.getName(), e.getMessage(),e);
			}
			return result;
		}

		@Override
    	protected void onPostExecute(UserShopFavoriteCollection result) {
        	HideProgressDialog();
        	super.onPostExecute(result);        	
        	// Success needs both a result and no error; a null item list keeps the current rows
        	// but HasData is still recomputed from them.
        	if(result != null && error == null){
        		if(result.getItems() != null){
            		// Each service record is wrapped in a row view model, so three favorites give
            		// an array of three items that setArray applies in one update.
            		UserShopFavoriteItem[] items = new UserShopFavoriteItem[result.getItems().size()];
            		for(int i = 0; i < result.getItems().size(); i++){
            			items[i] = new UserShopFavoriteItem(result.getItems().get(i));
            		}
            		Items.setArray(items);
            	}  
        		
				if(Items.size() > 0){
		    		HasData.set(true);
		    	}else{
		    		HasData.set(false);
		    	}        		
        	}else if (error != null && error.isCanRetry()){
				AlertDialog dialog = new AlertDialog.Builder(FavoriteActivity.this.getParent())
				.setTitle("获取数据失败")
				.setMessage("再试一次?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Handled by the handler set up in onCreate, which calls loadData again.
						handler.sendEmptyMessage(0); 
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
			}else{
				ShowToast("加载失败，请稍后再试..");
			}        	
       }
	}
	
	private class DeleteTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Saved in doInBackground so that onPostExecute removes the same position that was deleted
		 * on the server.
		 */
		private int index;
		@Override
		protected void onPreExecute() {
			ShowProgressDialog("");
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			index = params[0];
			int id = Items.get(index).getUserShopFavorite().getId();
			UserShopFavoriteService service = new UserShopFavoriteService(FavoriteActivity.this);
			// Stays false if the service throws, so a failed call shows the failure toast and the
			// row stays in the list.
			Boolean result = false;
    		try {
				result = service.Delete(id);				
			} catch (YWMRestClientException e) {
				Log.e(FavoriteActivity.class.getName(), e.getMessage(),e);
			}
			return result;
		}

		@Override
    	protected void onPostExecute(Boolean result) {
        	HideProgressDialog();
        	super.onPostExecute(result);        	
        	if(result){
        		ShowToast("删除成功");
				// Only the local row is removed; the list is not reloaded after a delete.
				Items.remove(index);
				if(Items.size() > 0){
		    		HasData.set(true);
		    	}else{
		    		HasData.set(false);
		    	}
        	}else{
        		ShowToast("删除失败"); 
        	}
      }
	}
}
