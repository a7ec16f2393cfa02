/*
 * Drives the order checkout screen: it reads shop and timing values from the launching intent,
 * loads the user's saved delivery addresses, lets the user pick, add or delete one, offers
 * delivery-time choices and submits the order. Init must run first, because it parses the extras
 * that the time list depends on and starts the address load. Address rows live in
 * UserDeliveryItems, always ending with a placeholder row that opens the inherited editor, and
 * userDeliveryIndex marks the selected row for the commands and for createOrderSubmitData. Server
 * calls run on worker threads or AsyncTasks, and every change to the address list is applied on
 * the UI thread.
 */
package com.brivanex.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.brivanex.OrderSuccessActivity;
import com.brivanex.R;
import com.brivanex.SubmitOrderActivity;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.LocalShoppingCartService;
import com.brivanex.remote.OrderService;
import com.brivanex.remote.UserDeliveryService;
import com.brivanex.utils.StaticListViewHelper;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.OrderSubmitData;
import com.brivanex.vo.OrderSubmitResult;
import com.brivanex.vo.UserDelivery;
import com.brivanex.vo.UserDeliveryCollection;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;
import gueei.binding.validation.ModelValidator;
import gueei.binding.validation.ValidationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.util.StringUtils;

public class SubmitOrderViewModel extends UserDeliveryEditor {
	public StringObservable ShopName = new StringObservable(); 
	public ArrayListObservable<UserDeliveryItem> UserDeliveryItems = new ArrayListObservable<UserDeliveryItem>(UserDeliveryItem.class);	
	public BooleanObservable ShowEditor = new BooleanObservable(false);
	public BooleanObservable NeedInvoice = new BooleanObservable(false); 
	public BooleanObservable NeedSmallchange = new BooleanObservable(false);
	public StringObservable OtherDemand = new StringObservable();
	/**
	 * Index into TimeItems; createOrderSubmitData reads the chosen item's minute offset from it.
	 */
	public IntegerObservable TimePosition = new IntegerObservable(0); 
	public ArrayListObservable<DeliveryTimeItem> TimeItems = new ArrayListObservable<DeliveryTimeItem>(DeliveryTimeItem.class);
	
	public Command UserDeliveryItemSelected = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			// args[1] is the clicked row position, and the cast assumes the binding passes it as
			// an Integer.
			int index = (Integer) args[1];
			// The last row is always the placeholder added by LoadUserDeliveryList, so choosing it
			// opens the editor instead of moving the selection.
			if (index == UserDeliveryItems.size() - 1) {
				ShowEditor.set(true);
			} else {
				// While userDeliveryIndex is -1, as after deleting the last saved address, clicks
				// do not move the selection.
				if (userDeliveryIndex >= 0) {				
					UserDeliveryItems.get(userDeliveryIndex).IsSelected.set(false);
					userDeliveryIndex = index;
					UserDeliveryItems.get(userDeliveryIndex).IsSelected.set(true);
				}
			}
		}						
	};
		
	public Command UserDeliveryItemLongPressed = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			final int index = (Integer) args[1];
			// The placeholder row has no UserDelivery to delete, so long presses on it are
			// ignored.
			if (index < UserDeliveryItems.size() - 1) {
				// The pressed row is selected first, so the highlight shows which address the
				// confirmation dialog refers to.
				if (userDeliveryIndex >= 0) {	
	            	UserDeliveryItems.get(userDeliveryIndex).IsSelected.set(false);
	            	userDeliveryIndex = index;
					UserDeliveryItems.get(userDeliveryIndex).IsSelected.set(true);
				}
				
            	new AlertDialog.Builder(context)
            	.setTitle("删除送餐信息")
            	.setMessage("确认删除?")
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {					
    				@Override
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// The deletion runs only if the user confirms; the task removes the row at
    					// this index once the server reports success.
    					new DeleteUserDeliveryTask().execute(index);
    				}
    			})
				.setNegativeButton(android.R.string.no, null)
				.show();
    		}
		}				
	};
	
	public Command SaveUserDelivery = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			// Checks the annotated editor fields inherited from UserDeliveryEditor and shows every
			// error message in one toast, one message per line.
			ValidationResult vr = ModelValidator.ValidateModel(SubmitOrderViewModel.this); 
			if (!vr.isValid()) {
				String msg = StringUtils.arrayToDelimitedString(vr.getValidationErrors(), "\n");
				context.ShowToast(msg);
			}
			else {
				// Saving touches the network, so it runs on its own thread; on success that thread
				// reloads the list, which also closes the editor.
				new Thread(new SaveUserDelivery()).start();
			}
		}		
	};
	
	public Command CancelSave = new Command() {					
		@Override
		public void Invoke(View view, Object... args) {
			// A size of 1 means only the placeholder exists, so the editor stays open until at
			// least one address has been saved.
			if (UserDeliveryItems.size() == 1) {
				context.ShowToast("请填写您的送餐地址");				
			}
			else {
				ShowEditor.set(false);	
			}			
		}
	};
	
	public Command SubmitOrder = new Command() {					
		@Override
		public void Invoke(View view, Object... args) {
			// An order cannot be submitted while the editor is open, because the selection may
			// point at the placeholder or at nothing.
			if (ShowEditor.get()) {
				context.ShowToast("请先保存您的送餐信息");					
			}
			else {
				new SubmitOrderTask().execute((Object)null);
			}			
		}
	};
	
	private SubmitOrderActivity context;
	/**
	 * Minutes from now until the earliest delivery. It is replaced by the intent extra and then
	 * grows as initTimeItems builds each slot.
	 */
	private int consumeTime = 60;
	/**
	 * -1 means no address is selected. Otherwise it is the position in UserDeliveryItems of the
	 * highlighted row.
	 */
	private int userDeliveryIndex = -1;
	private int shopId;
	private String shopName;
	
	public SubmitOrderViewModel(SubmitOrderActivity context) {
		this.context = context;
	}
	
	public void Init() {
		// initParams must come before initTimeItems because it sets consumeTime. loadData only
		// starts a thread and returns at once.
		initParams();
		loadData();	
		initTimeItems();
	}
	
	private void initParams() {
		Bundle bundle = context.getIntent().getExtras();
		// Every extra arrives as a string. Integer.parseInt throws NumberFormatException if shopId
		// or consumeTime is missing or is not a number.
		shopId = Integer.parseInt(bundle.getString("shopId"));
		shopName = bundle.getString("shopName");
		consumeTime = Integer.parseInt(bundle.getString("consumeTime"));
		ShopName.set(shopName + "订餐");	
	}
	
	private void loadData() {
		new Thread(new LoadUserDeliveryList()).start();		
	}
	
	private void initTimeItems() {
		Date beginTime = new Date();
		beginTime.setMinutes(beginTime.getMinutes() + consumeTime);
		// Round the earliest delivery time up to the next :x5 or :x0 minute
		int tempMinutes = beginTime.getMinutes() % 10;
		int tempVariation = 0;
		// Example: at 12:17 with consumeTime 60 the start is 13:17, so tempMinutes is 7 and the
		// else branch adds 3, giving 13:20 and consumeTime 63. A minute digit of 0 or 5 adds
		// nothing, since (5-0)%5 and (5-5)%5 are both 0.
		if (tempMinutes <= 5) {
			tempVariation = (5 - tempMinutes) % 5;
		}
		else {
			tempVariation = 10 - tempMinutes;
		}
		beginTime.setMinutes(beginTime.getMinutes() + tempVariation);
		consumeTime += tempVariation;
		
		// The cutoff is 21:30 today; only hours and minutes are changed from the current time.
		Date endTime = new Date();
		endTime.setHours(21);
		endTime.setMinutes(30);
		
		// The first choice keeps the rounded earliest offset. Each later choice is 30 minutes
		// after the previous one, and each item stores its offset in minutes, not a clock time.
		TimeItems.add(new DeliveryTimeItem(consumeTime, "尽快"));
		// The test runs before each 30-minute step, so the last slot can fall up to 30 minutes
		// past 21:30. If the start is already past the cutoff, only the first choice exists.
		while (beginTime.getTime() < endTime.getTime())
		{
			consumeTime += 30;
			beginTime.setMinutes(beginTime.getMinutes() + 30);
			TimeItems.add(new DeliveryTimeItem(consumeTime, new SimpleDateFormat("HH:mm").format(beginTime)));
		}
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		// Pre-fills the editor's phone field with the SIM line number when the device reports one.
		if (tm.getLine1Number() != null) {
			MobilePhoneNumber.set(tm.getLine1Number());
		}	
	}
	
	private OrderSubmitData createOrderSubmitData() {
		OrderSubmitData data = new OrderSubmitData();
		// This needs userDeliveryIndex to point at a saved address, not at -1 or the placeholder,
		// whose UserDelivery is null.
		data.setUserDeliveryId(UserDeliveryItems.get(userDeliveryIndex).getUserDelivery().getId());
		data.setDemand(OtherDemand.get());
		data.setOrderOrigin(2000);		
		data.setDemandDeliveryTime(TimeItems.get(TimePosition.get()).getTime());
		List<String> otherDemands = new ArrayList<String>();
		// Each ticked checkbox adds its fixed label to the other-demands list, which is empty when
		// neither is ticked.
		if (NeedInvoice.get()) {
			otherDemands.add("带发票");
		}
		if (NeedSmallchange.get()) {
			otherDemands.add("带找零");
		}
		data.setOtherDemands(otherDemands);		
		return data;
	}
	
	private class LoadUserDeliveryList implements Runnable {
		@Override
		public void run() {
			try {
				final SubmitOrderViewModel view = SubmitOrderViewModel.this;				
				view.context.ShowProgressDialog("");
				UserDeliveryService userDeliveryService = new UserDeliveryService(view.context);
				// A blocking server call, which is why this Runnable runs off the UI thread.
				final UserDeliveryCollection items = userDeliveryService.GetUserDeliveryList();				
				view.context.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The list is rebuilt from scratch on the UI thread, so a reload after a
						// save replaces every old row and its selection state.
						view.UserDeliveryItems.clear();						
						if (items != null && items.size() > 0) {
							for (int i = 0; i < items.size(); i++) {
								view.UserDeliveryItems.add(new UserDeliveryItem(items.get(i)));
							}
						}
						UserDeliveryItem item = new UserDeliveryItem(null);
						item.IsOtherItem.set(true);
						view.UserDeliveryItems.add(item);
						// Row 0 is always selected. With no saved addresses, row 0 is the
						// placeholder and the editor is shown instead.
						view.UserDeliveryItems.get(0).IsSelected.set(true);
						view.userDeliveryIndex = 0;
						view.ShowEditor.set(view.UserDeliveryItems.size() == 1);						
						// The list's height is recalculated after the rows change, so it shows
						// every row at full height.
						StaticListViewHelper.SetListViewHeightBasedOnChildren((ListView)view.context.findViewById(R.id.delivery_listview));
					}
				});				
			} catch (Exception e) {
				// If the load fails, the message is shown and the screen is closed, because
				// checkout cannot continue without addresses.
				context.ShowToast(e.getMessage());
				context.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						context.HideProgressDialog();
						context.finish();
					} 
				});				
			}
			finally {
				// Runs as soon as the service call ends, which can be before the posted UI update
				// has applied the rows.
				context.HideProgressDialog();
			}
		}		
	}
	
	private class SubmitOrderTask extends AsyncTask<Object, Integer, OrderSubmitResult> {

		@Override
		protected void onPreExecute() {
			final SubmitOrderViewModel view = SubmitOrderViewModel.this;
			view.context.ShowProgressDialog("");
			super.onPreExecute();
		}

		@Override
		protected OrderSubmitResult doInBackground(Object... params) {
			OrderSubmitResult result = null;			
			try {
				final SubmitOrderViewModel view = SubmitOrderViewModel.this;
				OrderService orderService = new OrderService(view.context);
				OrderSubmitData data = createOrderSubmitData();				
				LocationInfo currentLocation = ((BrivaNexApplication)view.context.getApplication()).getCurrentLocationService().GetLocation();
				result = orderService.Submit(shopId, currentLocation, data);				
			} catch (Exception e) {
				result = new OrderSubmitResult(null, e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(OrderSubmitResult result) {
			final SubmitOrderViewModel view = SubmitOrderViewModel.this;
			view.context.HideProgressDialog();
			// A non-null order id means success: the success screen opens with that id, this
			// screen returns RESULT_OK and closes, and then the local cart is emptied.
			if (result != null && result.getOrderId() != null) {				
					Intent intent = new Intent(view.context, OrderSuccessActivity.class);
					intent.putExtra("orderId", result.getOrderId());
					view.context.startActivity(intent);
					view.context.setResult(Activity.RESULT_OK);
					view.context.finish();	
					
					// Failing to clear the cart is only logged, because the order has already been
					// placed.
					try {
						LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication)view.context.getApplication()).getLocalShoppingCarService();
						localShoppingCarService.Clear();
					} catch (Exception e) {
						Log.e("SubmitOrderTask", e.getMessage(), e);
					}
								
			}			
			else if (result != null && result.getErrors() != null) {
				view.context.ShowToast(result.getErrors());
				Log.e("SubmitOrderTask", result.getErrors());
			}
			else {
				view.context.ShowToast("订单提交失败");				
			}
			super.onPostExecute(result);
		}
	}
	
	private class DeleteUserDeliveryTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * These are saved in doInBackground so onPostExecute knows which row to remove.
		 */
		private int index;
		private int id;
		
		@Override
		protected void onPreExecute() {
			final SubmitOrderViewModel view = SubmitOrderViewModel.this;
			view.context.ShowProgressDialog("");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean deleted = false;			
			try {
				final SubmitOrderViewModel view = SubmitOrderViewModel.this;
				index = params[0];
				id = view.UserDeliveryItems.get(index).getUserDelivery().getId();					
				UserDeliveryService userDeliveryService = new UserDeliveryService(view.context);					
				deleted = userDeliveryService.Delete(id);				
			} catch (Exception e) {
				// Any failure, including a bad index or a missing delivery, counts as a deletion
				// that did not happen.
				deleted = false;
			}
			return deleted;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			final SubmitOrderViewModel view = SubmitOrderViewModel.this;
			view.context.HideProgressDialog();
			if (result == true) {
				view.context.ShowToast("删除成功");   
				view.UserDeliveryItems.remove(index);
				StaticListViewHelper.SetListViewHeightBasedOnChildren((ListView)view.context.findViewById(R.id.delivery_listview));
				// More than one row left means at least one saved address besides the placeholder,
				// so the first row is selected. Otherwise only the placeholder remains, and the
				// editor opens with no selection.
				if (view.UserDeliveryItems.size() > 1) {
					view.userDeliveryIndex = 0;
					view.UserDeliveryItems.get(0).IsSelected.set(true);
				}
				else {
					view.userDeliveryIndex = -1;
					view.ShowEditor.set(true);					
				}
			} else {
				view.context.ShowToast("删除失败");
			}
			super.onPostExecute(result);
		}
	}	
	
	private class SaveUserDelivery implements Runnable {		
		@Override
		public void run() {
			try {				
				final SubmitOrderViewModel view = SubmitOrderViewModel.this;					
				view.context.ShowProgressDialog("");
				UserDeliveryService userDeliveryService = new UserDeliveryService(view.context);
				UserDelivery userDelivery = view.getUserDelivery();					
				// The delivery is built from the editor fields, so DistrictPosition must be a
				// valid index into DistrictItems.
				if (userDeliveryService.SaveUserDelivery(userDelivery)) {
					view.context.ShowToast("保存成功");											
					// The progress dialog stays up here; the reload thread hides it when it
					// finishes.
					new Thread(new LoadUserDeliveryList()).start();
				}	
				else
				{
					view.context.HideProgressDialog();
					view.context.ShowToast("保存失败");		
				}			
			}
			catch (Exception ex) {				
				final SubmitOrderViewModel view = SubmitOrderViewModel.this;
				view.context.HideProgressDialog();
				view.context.ShowToast("保存失败！" + ex.getMessage());
			}			
		}		
	}	
}
