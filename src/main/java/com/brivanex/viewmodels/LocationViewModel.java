/*
 * Finds, shows and stores the user's delivery location. Location fixes come from the application's
 * Baidu map manager and are reverse-geocoded through MKSearch. The result is saved in
 * CurrentLocationService, then shown as an address, a city name and a per-city history list. The
 * flow is: startLocation registers LocationListenerProxy, whose fix reaches MyLocationListener,
 * which calls startGeoCoder and stopLocation; the search listener's onGetAddrResult then calls
 * finishGeoCoder. Init must run before any location work because it creates mkSearch, and Destroy
 * stops listening and dismisses open dialogs. Commands open the map, the address search, a
 * recommend screen or SearchActivity inside the parent TabGroupActivity.
 */
package com.brivanex.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.quararex.recommend.api.RecommendAPI;
import com.brivanex.MapActivity;
import com.brivanex.R;
import com.brivanex.SearchActivity;
import com.brivanex.SwitchCityActivity;
import com.brivanex.TabGroupActivity;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.CurrentLocationService;
import com.brivanex.remote.LocationHistoryService;
import com.brivanex.utils.StaticListViewHelper;
import com.brivanex.vo.LocationInfo;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.List;

public class LocationViewModel {

	private Activity context;
	private final LocationHistoryService locationHistoryService;
	private final CurrentLocationService currentLocationService;

	/**
	 * Both services are fetched once from the application object and shared with the rest of the
	 * app.
	 */
	public LocationViewModel(Activity context) {
		this.context = context;
		BrivaNexApplication app = (BrivaNexApplication) context
				.getApplication();
		currentLocationService = app.getCurrentLocationService();
		locationHistoryService = app
				.getLocationHistoryService();
	}
	
	/**
	 * Stays null until a stored location is loaded or a geocode is adopted; refresView and
	 * initLocationHistory dereference it without checks.
	 */
	private LocationInfo currentLocation;
	
	public LocationInfo getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(LocationInfo currentLocation) {
		this.currentLocation = currentLocation;
	}

	/**
	 * A non-null proxy means listening is active, and startLocation uses it as its guard against
	 * registering twice.
	 */
	private LocationListenerProxy locationListenerProxy;
	private LocationListener locationListener;

	// 地图模块
	private MKSearch mkSearch;

	/**
	 * Set to true while waiting for a fix, and cleared on result, cancel, failure or Destroy.
	 */
	public BooleanObservable Locating = new BooleanObservable(false);
	public BooleanObservable HasLocationHistory = new BooleanObservable(false);
	
	public StringObservable CityName = new StringObservable();
	public StringObservable LocationAddress = new StringObservable();
	public StringObservable LocationKeyword = new StringObservable();
	public ArrayListObservable<LocationInfo> LocationHistoryItems = new ArrayListObservable<LocationInfo>(
			LocationInfo.class);

	public Command AppRecHandler = new Command(){
		public void Invoke(View view, Object... args) {  
	    	 RecommendAPI.openRecommendActivity(context.getParent());
	    }
	};
	
	/**
	 * Starts locating without the progress dialog.
	 */
	public Command AutoLocation = new Command(){
		public void Invoke(View view, Object... args)
		{
			startLocation(false);
		}
	};
	
	public Command SearchAddres = new Command(){
		public void Invoke(View view, Object... args)
		{
			String keyword = LocationKeyword.get();
			// An empty or null keyword only shows a toast; no map is opened.
			if( keyword == null || keyword.length() ==0)
			{					
				Toast.makeText(context,"请输入您的送餐地址...",Toast.LENGTH_SHORT).show();
			}
			else
			{
				// getCurrentFocus can return null, so any exception from hiding the keyboard is
				// logged and the search still continues.
				try
				{
					//隐藏输入法
					InputMethodManager inputMethodManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
					inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
				catch(Exception ex)
				{
					Log.e(LocationViewModel.class.getName(), ex.getMessage(),ex);
				}
				
				// Started from the parent with request code 2, the same code as LaunchMap, so the
				// parent receives the map result.
				Intent intent = new Intent(context.getParent(), MapActivity.class);
				intent.putExtra("address", LocationKeyword.get());
				context.getParent().startActivityForResult(intent,2);
			}
		}
	};
	
	public Command LaunchMap = new Command(){
		public void Invoke(View view, Object... args)
		{
			Toast.makeText(context, "正在打开地图...", Toast.LENGTH_SHORT).show();
			context.getParent().startActivityForResult(new Intent(
	                context.getParent(), MapActivity.class), 2);
		}
	};
	
	public Command CurrentLocationClick = new Command(){
		public void Invoke(View view, Object... args)
		{
			startSearchActivity(currentLocation);
		}
	};
	
	public Command LocationClick = new Command(){
		public void Invoke(View view, Object... args)
		{
			// The code takes the second binding argument as the clicked row index into
			// LocationHistoryItems.
			int pos = (Integer)args[1];
			LocationInfo info = LocationHistoryItems.get(pos);
			startSearchActivity(info);
		}
	};
	
	/**
	 * A null location is ignored. Otherwise SearchActivity is pushed as a child of the parent tab
	 * group under the key "SearchActivity".
	 */
	private void startSearchActivity(LocationInfo info)
	{
		if(info!=null)
		{
			Intent intent = new Intent(context, SearchActivity.class);
			intent.putExtra("location", info);
			((TabGroupActivity)context.getParent()).startChildActivity("SearchActivity", intent);
		}
	}
	
	public void Init()
	{
		BrivaNexApplication app = (BrivaNexApplication) context
				.getApplication();
		// The map manager is created lazily and shared through the application; MKSearch needs it
		// at init.
		if (app.bMapManager == null) {
			app.initMap();
		}

		mkSearch = new MKSearch();
		mkSearch.init(app.bMapManager, new MKSearchListener() {

			public void onGetAddrResult(MKAddrInfo result, int iError) {
				// An error code of 0 counts as success. Both outcomes pass true for withDialog,
				// and hiding a dialog that was never opened does nothing.
				if (iError == 0) {
					LocationInfo li = new LocationInfo();
					li.fromMKAddrInfo(result);
					finishGeoCoder(li, true);
				}
				else
				{
					finishGeoCoder(null, true);
				}
			}

			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int iError) {
			}

			public void onGetTransitRouteResult(MKTransitRouteResult result,
					int iError) {
			}

			public void onGetPoiResult(MKPoiResult result, int type,
					int iError) {
			}

			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int iError) {
			}
		});
		
		Locating.set(false);
		
		// A stored location is shown at once. Automatic locating, with the dialog, starts only
		// when no auto location exists yet and the user has not chosen a manual location.
		setCurrentLocation(currentLocationService.GetLocation());
		if (currentLocation != null) {
			refresView();
		}
		if (currentLocationService.getAutoLocation() == null
				&& !currentLocationService.isManualLocation()) {
			startLocation(true);
		}
	}
	
	private void refresView(){
		
		LocationAddress.set(currentLocation.toString());
		
		setCityName();
		initLocationHistory();
	}
	
	// 启动位置查找
	private void startLocation(boolean withDialog) {

		// A second call while already listening keeps the first listener and its withDialog value,
		// but still opens the dialog and sets Locating.
		if (locationListenerProxy == null) {
			locationListenerProxy = new LocationListenerProxy();
			locationListener = new MyLocationListener(withDialog);

			locationListenerProxy.startListening(locationListener,
					locationUpdateMinTime, locationUpdateMinDistance);
		}
		if (withDialog) {
			openAutoLocationDialog();
		}
		Locating.set(true);
	}

	// 停止位置查找
	private void stopLocation() {

		// Both references are cleared so the next startLocation registers afresh.
		if (locationListenerProxy != null)
			locationListenerProxy.stopListening();
		locationListenerProxy = null;
		locationListener = null;
	}

	//启动反地址编码
	private void startGeoCoder(Location location, boolean withDialog) {

		// Degrees become integer microdegrees for GeoPoint, e.g. 39.915 becomes 39915000.
		int latitude = (int) (location.getLatitude() * 1e6);
		int longitude = (int) (location.getLongitude() * 1e6);

		GeoPoint point = new GeoPoint(latitude, longitude);
		mkSearch.reverseGeocode(point);
	}

	//处理反地址编码结果
	private void finishGeoCoder(LocationInfo locationInfo, boolean withDialog) {

		if (withDialog) {
			hideAutoLocationDialog();
		}
		
		// On failure the user is sent to SwitchCityActivity with request code 0, and the map
		// manager is stopped.
		if (locationInfo == null) {
			Toast.makeText(context.getParent(), "定位失败，请手动选择您所在的城市..",Toast.LENGTH_SHORT).show();
			context.startActivityForResult(new Intent(context, SwitchCityActivity.class),0);
			Locating.set(false);
			((BrivaNexApplication) context.getApplication()).bMapManager.stop();
		}
		else {
			// The fix is always recorded as the auto location. It becomes the current location
			// directly only when there is no current location or the city names match; otherwise
			// the user is asked.
			currentLocationService.setAutoLocation(locationInfo);
			if (currentLocation != null
					&& !locationInfo.getCity().getCityName().equals(currentLocation.getCity().getCityName())) {
				askSwtich(locationInfo);
			}
			else
			{				
				setCurrentLocation(locationInfo);
				currentLocationService.SetLocation(currentLocation);
				refresView();
			}			
			// 更新显示并停止地图服务
			LocationAddress.set(currentLocation.toString());
			Locating.set(false);
			BrivaNexApplication app = (BrivaNexApplication) context
					.getApplication();
			app.bMapManager.stop();
		}
	}

	/**
	 * Kept so Destroy can dismiss a pending question.
	 */
	private Dialog askDialog;

	//询问是否切换
	private void askSwtich(final LocationInfo location) {
		// No dialog is shown while the parent is finishing. Choosing no only closes the dialog,
		// leaving the current location unchanged.
		if (!context.getParent().isFinishing()) {
			askDialog =  new AlertDialog.Builder(context.getParent())
					.setTitle("切换地点")
					.setMessage("自动定位的位置与您上次所选择的城市不同，是否切换到当前定位的位置?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									setCurrentLocation(location);
									currentLocationService.SetLocation(currentLocation);
									refresView();
								}
							}).setNegativeButton(android.R.string.no, null)
					.show();
		}
	}

	
	// 初始化定位历史
	private void initLocationHistory() {

		// Histories are filtered by the current city's name. A null result leaves the previous
		// list in place, and HasLocationHistory follows the list size either way.
		List<LocationInfo> items = locationHistoryService
				.GetLocationHistories(currentLocation.getCity().getCityName());

		if (items != null) {
			LocationHistoryItems.setArray(items.toArray(new LocationInfo[] {}));
		}
		HasLocationHistory.set(LocationHistoryItems.size() > 0);
		
		ListView listView = (ListView)context.findViewById(R.id.locationHistoryListView);
		StaticListViewHelper.SetListViewHeightBasedOnChildren(listView);	
	}	

	private void setCityName() {
		// The city label is set only when the location, its city and the city name are all
		// non-null; otherwise the old label remains.
		if (currentLocation != null && currentLocation.getCity()!=null && currentLocation.getCity().getCityName() != null) {
			CityName.set(currentLocation.getCity().getCityName()+"站");
		}
	}
	
	private Dialog autoLocationDialog;

	private void openAutoLocationDialog() {
		autoLocationDialog = new Dialog(context.getParent(), R.style.FullHeightDialog);
		autoLocationDialog.setContentView(R.layout.auto_location_dialog);

		Button btnUseHistory = (Button) autoLocationDialog.findViewById(R.id.btn_use_history);
		
		// The use-history button appears only when a stored location exists. Clicking it marks the
		// location as manual, which stops Init from auto-locating later, and it also stops
		// listening and closes the dialog.
		if(currentLocationService.GetLocation() == null)
		{
				btnUseHistory.setVisibility(View.GONE);
		}
		else
		{
				btnUseHistory.setVisibility(View.VISIBLE);
				btnUseHistory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentLocationService.setManualLocation(true);
					stopLocation();
					hideAutoLocationDialog();
					Locating.set(false);
				}
			});
		}

		autoLocationDialog.setTitle("自动定位");
		autoLocationDialog.show();
	}

	/**
	 * Safe to call repeatedly; after the first call the field is null and nothing happens.
	 */
	private void hideAutoLocationDialog() {
		if (autoLocationDialog != null) {
			autoLocationDialog.hide();
			autoLocationDialog.dismiss();
			autoLocationDialog = null;
		}
	}

	/**
	 * Passed by startLocation to startListening as the update time and distance.
	 */
	private static final long locationUpdateMinTime = 1000;
	private static final float locationUpdateMinDistance = 10;

	
	/**
	 * 百度地图自动定位
	 */
	private class LocationListenerProxy implements
            com.baidu.mapapi.LocationListener{

		/**
		 * Cleared by stopListening, so any callback that arrives afterwards is dropped.
		 */
		private LocationListener mListener = null;

		/**
		 * Starts the shared map manager, sets its notify interval and registers this proxy for
		 * location updates.
		 */
		public boolean startListening(LocationListener pListener,
				long pUpdateTime, float pUpdateDistance) {
			
			boolean result = false;
			
            mListener = pListener;

            BrivaNexApplication app = (BrivaNexApplication) context.getApplication();
            app.bMapManager.start();
            app.bMapManager.getLocationManager().setNoitifyInternal(10,5);  
            app.bMapManager.getLocationManager().requestLocationUpdates(this);  

            return result;
		}

		public void stopListening() {
			mListener = null;
			BrivaNexApplication app = (BrivaNexApplication) context.getApplication();
			app.bMapManager.getLocationManager().removeUpdates(this); 
		}

		
		@Override
		public void onLocationChanged(Location location) {
			// Null fixes are logged and still forwarded; MyLocationListener ignores them.
			if (location == null) {
				 Log.d("GPS", "LOCATION CHANGE... NULL");
			}
			else {
				 Log.d("GPS", "LOCATION CHANGE... ");
			}
			if (mListener != null) {
				mListener.onLocationChanged(location);
			}
			
	    	   
		}
		
		
	}
	

	/**
	 * Passes withDialog on to geocoding. The first non-null fix triggers one reverse geocode and
	 * then stops listening, so each startLocation yields at most one geocode.
	 */
	private class MyLocationListener implements LocationListener {

		private boolean withDialog;

		public MyLocationListener(boolean withDialog) {
			this.withDialog = withDialog;
		}

		public void onLocationChanged(Location location) {
			if (location != null) {

				startGeoCoder(location, withDialog);
				stopLocation();
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}	
	
	/**
	 * Stops updates before clearing the flag and dismissing both dialogs, so no later fix or
	 * dialog outlives the screen.
	 */
	public void Destroy(){
		stopLocation();
		Locating.set(false);
		hideAutoLocationDialog();
		if(askDialog!=null)
		{
			askDialog.dismiss();
			askDialog = null;
		}
	}
}
