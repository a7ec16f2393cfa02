/*
 * Backs a shop detail screen with observable fields that a data-binding layer shows, plus commands
 * that the screen's controls invoke. After init reads the shop id from the launching intent and
 * the current location, loadData starts GetDataTask, which fetches the shop off the UI thread and
 * copies it into the observables. On a retryable failure, a dialog lets the user post a message to
 * the handler, which calls loadData again. The commands share shopId, location, isInDeliveryRange
 * and the observables with the task, so init and a successful load should come before they are
 * used.
 */
package com.brivanex.viewmodels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.brivanex.OrderActivity;
import com.brivanex.R;
import com.brivanex.ShopActivity;
import com.brivanex.ShopMenuActivity;
import com.brivanex.ShopReviewsActivity;
import com.brivanex.SignInActivity;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.ShopCallService;
import com.brivanex.remote.ShopService;
import com.brivanex.remote.UserShopFavoriteService;
import com.brivanex.rest.YWMRestClientException;
import com.brivanex.utils.NetHelper;
import com.brivanex.vo.ExtraCharge;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.Shop;
import com.brivanex.vo.ShopCall;
import com.brivanex.vo.UserProfile;

import gueei.binding.Command;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

import java.text.DecimalFormat;

public class ShopViewModel {
	
	public StringObservable ShopName=new StringObservable();
	public BooleanObservable IsLite=new BooleanObservable(false);
	public BooleanObservable IsLocked=new BooleanObservable(false);
	public IntegerObservable Status=new IntegerObservable();
	public StringObservable StreetAddress=new StringObservable();
	public StringObservable ShopDesc=new StringObservable();
	public ObjectObservable LogoFileKey=new ObjectObservable();
	public BooleanObservable IsActivity=new BooleanObservable(false);
	public StringObservable ActivityDesc=new StringObservable();
	public StringObservable PersonAvgCost=new StringObservable();
	public IntegerObservable AvgTasteScoreLevel=new IntegerObservable();
	public StringObservable Expense =new StringObservable();
	public StringObservable LimitPrice =new StringObservable();
	public IntegerObservable ConsumeTime=new IntegerObservable();
	public IntegerObservable Distance=new IntegerObservable();
	public StringObservable ServiceTimeDesc =new StringObservable();
	public StringObservable PhoneNumber =new StringObservable();
	public StringObservable Location = new StringObservable();
	public StringObservable ExtraChargeContent= new StringObservable();
	
	public BooleanObservable HasServiceTimeDesc=new BooleanObservable(false);
	public BooleanObservable HasShopDesc=new BooleanObservable(false);
	
	/**
	 * Star drawables for ratings in half-star steps, indexed by floor(2 * score): a score of 3.5
	 * maps to index 7 and 5.0 to index 10, so a score must lie in the range 0 to just under 5.5 to
	 * stay inside these eleven entries.
	 */
	private static final int[] lvArray=new int[] {R.drawable.star_0,R.drawable.star_1,R.drawable.star_2,
		R.drawable.star_3,R.drawable.star_4,R.drawable.star_5,R.drawable.star_6,R.drawable.star_7,
		R.drawable.star_8,R.drawable.star_9,R.drawable.star_10};

	private ShopActivity context;
	private int shopId;
	/**
	 * Set only by a successful load and read by OpenOrder; it stays false until then.
	 */
	private boolean isInDeliveryRange;
	private LocationInfo location;
	
	private Handler handler;
	
	public ShopViewModel(ShopActivity context)
	{
		this.context=context;
		// The handler is bound to the thread that builds the view model, so a message from the
		// retry button reruns loadData on that thread.
		handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				loadData();
				super.handleMessage(msg);
			}	
		};
	}
	
	public void init()
	{		
		// The id arrives as a string extra, and parseInt throws on a missing or non-numeric value,
		// so the launching activity must supply a numeric "id".
		shopId=Integer.parseInt(context.getIntent().getExtras().getString("id"));
		location=((BrivaNexApplication)context.getApplication()).getCurrentLocationService().GetLocation();
		// A missing location is allowed here; the location is still passed to the shop request and
		// to call reporting, which checks it for null.
		if(location==null)
			Location.set("您还未确认您所在位置");
		else
			Location.set("我在:"+location.toString());
	}	
	
	public void loadData()
	{		
		// Each call starts a new task, which shows its own progress dialog until it finishes.
		new GetDataTask().execute((Object[])null);
	}
	
	private class GetDataTask extends AsyncTask<Object,Integer,Shop>
	{
		/**
		 * Reset at the start of each run, so onPostExecute sees only the error from this request.
		 */
		private YWMRestClientException error;
		
		protected void onPreExecute()
		{
			context.ShowProgressDialog("");		
			super.onPreExecute();
		}		
		
		@Override
		protected Shop doInBackground(Object... arg0) {
			Shop result=null;
			error=null;
			try
			{
				ShopService service = new ShopService(context);
				result= service.GetShopInfo(shopId,location);
			}catch(YWMRestClientException ex)
			{
				error=ex;
				// Only the REST client exception is caught; the failure path relies on the null
				// result and this stored error.
				Log.e(ShopViewModel.class.getName(), ex.getMessage(),ex);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Shop result)
		{
			super.onPostExecute(result);
			context.HideProgressDialog();
			if(result==null || error!=null)
			{
				// Only errors that mark themselves retryable offer a retry; other errors, and a
				// null result with no error, show a toast and close the screen.
				if(error!=null && error.isCanRetry())
				{
					
					new AlertDialog.Builder(context)
					.setTitle("获取数据失败")
					.setMessage("再试一次?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {							
							// Retrying goes through the handler, which calls loadData, instead of
							// starting the task from inside the listener.
							handler.sendEmptyMessage(0);
						}}
					)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							context.finish();
						}})
					.setCancelable(false)
					.show();
				}
				else
				{
					context.ShowToast("加载失败，请稍后再试..");
					context.finish();
				}
			}
			else
			{
				// The id from the response replaces the one parsed from the intent and is what
				// later commands send.
				shopId=result.getShopId();
				isInDeliveryRange=result.isInDeliveryRange();
				ShopName.set(result.getShopName());
				AvgTasteScoreLevel.set(lvArray[(int)Math.floor(2*result.getAvgTasteScore())]);
				ConsumeTime.set(result.getConsumeTime());
				Distance.set((int)result.getDistance());
				// Amounts are formatted with at most one decimal: 12.0 becomes "12" and 3.46
				// becomes "3.5"; zero or negative amounts show a placeholder instead.
				if(result.getExpense()>0)
					Expense.set(new DecimalFormat("#.#").format(result.getExpense())+"元");
				else
					Expense.set("无");
				IsActivity.set(result.isActivity());
				if(result.getActivityDesc()!=null)
					ActivityDesc.set(result.getActivityDesc().replaceAll("(<[^>]+>)|\\s", ""));
				IsLite.set(result.isLite());
				IsLocked.set(result.isLocked());
				if(result.getLimitPrice()>0)
					LimitPrice.set(new DecimalFormat("#.#").format(result.getLimitPrice())+"元");
				else
					LimitPrice.set("无");
				if(result.getPersonAvgCost()>0)
					PersonAvgCost.set(new DecimalFormat("#.#").format(result.getPersonAvgCost())+"元");
				else
					PersonAvgCost.set("无");
				// With no logo key a local placeholder is shown; otherwise NetHelper.LoadImage is
				// given a URL carrying the key and a 116 by 78 size, plus the observable to fill.
				if(result.getLogoFileKey()==null)
					LogoFileKey.set(R.drawable.non_logo);
				else
					NetHelper.LoadImage("http://img1.images.example/ImageView.ashx?fileKey="+result.getLogoFileKey()+"&w=116&h=78", LogoFileKey);
				// A null phone number leaves any earlier value in place.
				if(result.getPhoneNumber()!=null)
					PhoneNumber.set(result.getPhoneNumber());
				if(result.getServiceTimeDesc()!=null)
				{
					ServiceTimeDesc.set(result.getServiceTimeDesc());
					HasServiceTimeDesc.set(true);
				}
				else
				{
					HasServiceTimeDesc.set(false);
				}				
				// An empty description counts as absent, while the service time text is checked
				// only for null.
				if(result.getShopDesc()!=null && !result.getShopDesc().equals(""))
				{
					ShopDesc.set(result.getShopDesc());
					HasShopDesc.set(true);
				}
				else
				{
					HasShopDesc.set(false);
				}
				Status.set(result.getStatus());
				if(result.getStreetAddress()!=null && !result.getStreetAddress().equals(""))
				{
					StreetAddress.set(result.getStreetAddress());
				}
				else
				{
					StreetAddress.set("暂无地址");
				}				
				if(result.getExtraCharges()!=null && result.getExtraCharges().length>0)
				{
					String content="";
					// Builds "name:amount" entries joined by commas with no trailing comma;
					// charges A at 2 and B at 1.5 give "A:2元/次,B:1.5元/次".
					for(int i=0;i<result.getExtraCharges().length;i++)
					{
						ExtraCharge extraCharge=result.getExtraCharges()[i];
						content+=extraCharge.getName()+":"+new DecimalFormat("#.#").format(extraCharge.getExpense())+"元/次";
						if(i<result.getExtraCharges().length-1)
							content+=",";//分隔符
					}
					ExtraChargeContent.set(content);
				}else
				{
					ExtraChargeContent.set("其他费用:无");
				}
			}
		}
	}
	
	public Command OpenOrder=new Command(){
		@Override
		public void Invoke(View target, Object... args) {
			UserProfile userProfile=((BrivaNexApplication)context.getApplication()).getUserService().getUserProfile();
			// A null profile means no signed-in user, who is sent to sign-in instead of ordering.
			if(userProfile!=null)
			{
				// Any status other than 0 blocks ordering with a not-in-service message.
				if(Status==null || Status.get()!=0)
				{
					context.ShowToast("店铺暂时不在服务时间..");
				}
				else if(!isInDeliveryRange)
				{
					context.ShowToast("该店铺不能送达您所在的位置，请重新选择地点");
				}
				else
				{
					final Intent intent = new Intent(context,OrderActivity.class);
					// The order screen receives the id and consume time as strings, matching the
					// string extra read by init.
					intent.putExtra("shopId", String.valueOf(shopId));
					intent.putExtra("shopName", ShopName.get());
					intent.putExtra("consumeTime", String.valueOf(ConsumeTime.get()));					
					context.startActivity(intent);
				}
			}else
			{
				final Intent intent = new Intent(context,SignInActivity.class);
				context.startActivity(intent);
			}		
		}	
	};		
	
	public Command OpenShopMenu=new Command(){
		@Override
		public void Invoke(View target, Object... args) {
			final Intent intent = new Intent(context,ShopMenuActivity.class);
			intent.putExtra("shopId", String.valueOf(shopId));
			intent.putExtra("shopName", ShopName.get());
			// The phone number may be null or empty if the load never supplied one.
			intent.putExtra("phoneNumber",PhoneNumber.get());
			context.startActivity(intent);
		}	
	};
	
	public Command OpenShopCall=new Command(){

		@Override
		public void Invoke(View target, Object... args) {
			try
			{
				// ACTION_CALL dials at once rather than opening the dialer, and needs the call
				// permission; any failure lands in the outer catch and shows a toast.
				Intent myIntentDial = new Intent(Intent.ACTION_CALL);
				myIntentDial.setData(Uri.parse("tel:"+PhoneNumber.get()));
				myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntentDial);
				
				// The call is reported with the city name and the device's line number only when a
				// location with a city exists.
				if(location!=null && location.getCity()!=null)
				{
					try
					{
						ShopCall shopCall=new ShopCall();
						shopCall.setCityName(location.getCity().getCityName());					
						TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						shopCall.setMobilePhoneNumber(tm.getLine1Number());
						ShopCallService service=new ShopCallService(context);
						// Reporting errors are only logged, so a failed report never turns a
						// placed call into a failure toast.
						service.Submit(shopId, shopCall);
					}catch(Exception ex)
					{
						Log.e(ShopViewModel.class.getName(), ex.getMessage(),ex);
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(ShopViewModel.class.getName(), ex.getMessage(),ex);
				context.ShowToast("呼叫失败..");
			}
		}	
	};
	
	public Command OpenReview=new Command(){
		@Override
		public void Invoke(View target, Object... args) {
			final Intent intent = new Intent(context,ShopReviewsActivity.class);
			intent.putExtra("shopId", String.valueOf(shopId));
			intent.putExtra("shopName", ShopName.get());
			context.startActivity(intent);
		}	
	};
	
	public Command AddFavorite=new Command(){
		@Override
		public void Invoke(View target, Object... args) {
			UserProfile userProfile=((BrivaNexApplication)context.getApplication()).getUserService().getUserProfile();
			if(userProfile!=null)
			{
				// The task receives the id as its single parameter, read as params[0].
				new AddFavoriteTask().execute(shopId);
			}else
			{
				final Intent intent = new Intent(context,SignInActivity.class);
				context.startActivity(intent);
			}		
		}	
	};
	
	private class AddFavoriteTask extends AsyncTask<Integer,Integer,Boolean>{
		
		@Override  
		protected void onPreExecute() {  
			context.ShowProgressDialog("");    
			super.onPreExecute();  
		}  
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Defaults to false, so a caught REST error reports failure instead of returning null.
			Boolean result=false;
			UserShopFavoriteService service=new UserShopFavoriteService(context);
			try {
				result=service.Add(params[0]);
			} catch (YWMRestClientException e) {
				Log.e(ShopViewModel.class.getName(), e.getMessage(),e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			context.HideProgressDialog();
			super.onPostExecute(result);
			// The Boolean is unboxed here; the service's return value decides between the success
			// and failure toasts.
			if(result)
				context.ShowToast("添加成功");
			else
				context.ShowToast("添加失败");		
		}
	}
}
