/*
 * Lets the user fix a location on a Baidu map and returns it to the caller. Startup reads the last
 * known location from the application's CurrentLocationService. An "address" extra is geocoded
 * with an MKSearch POI search; with no extras, a zero coordinate starts a search that only centers
 * the map. Map taps arrive through LocationOverlay's listener and start a reverse geocode. The POI
 * and address callbacks end in finishReverseAddress, which uses isReverseAddr and isForCenter to
 * decide whether to center the map, open CurrentLocationDialogActivity or close. An OK result from
 * that dialog is passed back, and the map closes.
 */
package com.brivanex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKCityListInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.umeng.analytics.MobclickAgent;
import com.brivanex.remote.CurrentLocationService;
import com.brivanex.utils.Analytics;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

public class MapActivity extends com.baidu.mapapi.MapActivity {
	private CurrentLocationService currentLocationService;
	private LocationInfo mCurrentLocation;
	private MapView mMapView = null;
	private MapController mMapController;
	private LocationOverlay mLocationOverlay = null;
	private ProgressDialog processDialog;
	private Drawable marker;
	private LocationChangedEventListener locationChangedEventListener;
	/**
	 * True only while the startup search for a default center is pending; finishReverseAddress
	 * clears it after either outcome.
	 */
	private boolean isForCenter = false;
	/**
	 * True while the pending search is geocoding an address supplied by the caller; a map tap
	 * clears it.
	 */
	private boolean isReverseAddr;
	private boolean dialogShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		//get location
		currentLocationService = ((BrivaNexApplication)this.getApplication()).getCurrentLocationService();
		// initMap has to run first, because setCurrentLocation may start a search on mkSearch and
		// onCreate then uses the map controller.
		initMap();
		
		setCurrentLocation();
		// Centers only on a positive latitude; a location whose coordinates were reset to 0 for
		// geocoding is centered later by finishReverseAddress.
		if(mCurrentLocation != null && mCurrentLocation.getLat() > 0){
			mMapController.setCenter(mCurrentLocation.getPoint());
		}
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
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void setCurrentLocation() {		
		mCurrentLocation = currentLocationService.GetLocation();
		String city = null;
		Bundle extras = getIntent().getExtras();
		
		if(mCurrentLocation != null && mCurrentLocation.getCity() != null){
			city = mCurrentLocation.getCity().getCityName();
		}
		
		if (extras != null && extras.size() > 0) {
			isReverseAddr = true;
			String address = extras.getString("address");
			
			if (mCurrentLocation == null) {
				mCurrentLocation = new LocationInfo(address);
			} else {
				mCurrentLocation.setAddress(address);
				// Zeroing the coordinates drops the old point until the POI search fills in the
				// position of the new address.
				mCurrentLocation.setLat(0);
				mCurrentLocation.setLon(0);
			}
			startReverseAddress(address, city);
		} else {
			isReverseAddr = false;
			// A zero latitude or longitude counts as no fix, so lat 0 with lon 116000000 still
			// triggers the search for the city's default point.
			if(mCurrentLocation != null && (mCurrentLocation.getLat() == 0 || mCurrentLocation.getLon() == 0)){
				isForCenter = true;
				startReverseAddress(null, city);
			}			
		}
	}
	
	private void initMap(){
		BrivaNexApplication app = (BrivaNexApplication) this.getApplication();
		// The manager lives on the application and is created only when it is missing, then
		// started before the map activity is initialised with it.
		if (app.bMapManager == null) {
			app.initMap();
		}
		//地图API使用需要启动BMapManager
		app.bMapManager.start();
		super.initMapActivity(app.bMapManager);
		
		mkSearch = new MKSearch();
        mkSearch.init(app.bMapManager, new MKSearchListener(){
        	@Override
        	public void onGetWalkingRouteResult(MKWalkingRouteResult result,int idx){
        		
        	}
        	@Override
        	public void onGetTransitRouteResult(MKTransitRouteResult result,int idx){
        		
        	}
        	@Override
        	public void onGetPoiResult(MKPoiResult result,int type,int idx){
        		// Only the first result set (idx 0) with at least one POI counts; its first POI's
        		// point becomes the location, in the E6 units the getters return.
        		if(idx == 0 && result != null && result.getNumPois() > 0){
        			MKPoiInfo poi = result.getPoi(0);
        			mCurrentLocation.setLat(poi.pt.getLatitudeE6());
        			mCurrentLocation.setLon(poi.pt.getLongitudeE6());
        			
        			if(result.getCityListNum() > 0){
        				City city = new City();
        				MKCityListInfo cityInfo = result.getCityListInfo(0);
        				// The name of the first entry in the city list is stored with every "市"
        				// character removed.
        				city.setCityName(cityInfo.city.replace("市", ""));
        				mCurrentLocation.setCity(city);
        			}
        			finishReverseAddress(true);
        		}else{
        			finishReverseAddress(false);
        		}
        	}
        	@Override
        	public void onGetDrivingRouteResult(MKDrivingRouteResult result,int idx){
        		
        	}
        	@Override
        	public void onGetAddrResult(MKAddrInfo result, int idx) {
				if (idx == 0 && result != null) {					
					if (mCurrentLocation == null) {
						mCurrentLocation = new LocationInfo();
					}
					mCurrentLocation.fromMKAddrInfo(result);
					finishReverseAddress(true);
				} else {
					finishReverseAddress(false);
				}
			}
        });
		
        mMapView = (MapView) findViewById(R.id.mapView);		
		mMapController = mMapView.getController();		
		
		mMapView.setBuiltInZoomControls(true);
		marker = this.getResources().getDrawable(R.drawable.marker);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),marker.getIntrinsicHeight());		
		mLocationOverlay = new LocationOverlay(marker);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.addLocationChangedEventListener(locationChangedEventListener = new LocationChangedEventListener() {
			@Override
			public void LocationChange(LocationChangedEvent event) {
				// A tap ends any lookup of a caller's address, so finishReverseAddress takes its
				// last branch and only reopens the dialog.
				isReverseAddr = false;
				if (mCurrentLocation == null) {
					mCurrentLocation = new LocationInfo();
				}
				mCurrentLocation.setAddress(null);
				mCurrentLocation.setLat(event.getPoint().getLatitudeE6());
				mCurrentLocation.setLon(event.getPoint().getLongitudeE6());				
				
				mCurrentLocation = new LocationInfo("自定义地点",event.getPoint().getLatitudeE6(),event.getPoint().getLongitudeE6());
				
				mMapController.setCenter(mCurrentLocation.getPoint());
				// The dialog opens at once in its waiting state; the result of the reverse geocode
				// later reopens it with the address.
				showLocationDiglog(true);			
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Waits 800 ms on a worker thread before the reverse geocode; any
							// exception, including an interrupt, is reported as a failure.
							Thread.sleep(800);							
							mkSearch.reverseGeocode(mCurrentLocation.getPoint());
						} catch (Exception e) {
							finishReverseAddress(false);
						}						
					}
				}).start();				
			}
		});
		mMapController.setZoom(16);
	}
	
	private void finishReverseAddress(final boolean isSuccess) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Lookups for a caller's address or for the center hide the progress dialog and,
				// on success, center the map; a tap's reverse geocode skips this and reopens the
				// dialog whatever the outcome.
				if (isReverseAddr || isForCenter) {
					processDialog.hide();
					if (isSuccess) {											
						mMapController.setCenter(mCurrentLocation.getPoint());
						
						// A caller's address is marked on the overlay without notification and
						// shown in the dialog; a center lookup only shows the hint toast.
						if(!isForCenter){
							mLocationOverlay.SetLocation(mCurrentLocation.getPoint(),false);
							showLocationDiglog(false);							
						}else{
							isForCenter = false;							
							Toast.makeText(MapActivity.this.mMapView.getContext(), "点击地图可调整您的位置",Toast.LENGTH_LONG).show();
						}						
					}else{						
						// A failed caller address closes the map; a failed center lookup leaves
						// the map where it is.
						if(!isForCenter){
							Toast.makeText(MapActivity.this, "解析地址失败,请重新输入...", Toast.LENGTH_LONG).show();
							finish();
						}						
						isForCenter = false;
					}			
				}else{					
					showLocationDiglog(false);
				}
			}
		});
	}
	private void startReverseAddress(final String address,final String city) {
		// Indeterminate and cancelable; finishReverseAddress hides it and onDestroy dismisses it.
		processDialog = ProgressDialog.show(this, null, "正在查询，请稍候...", true,true);

		// Chooses the search from what is known: no address but a city searches the city's default
		// point, an address without a city searches nationwide, and otherwise the address is
		// searched inside the city.
		if(address == null && city != null){
			mkSearch.poiSearchInCity(city, "人民政府"); //设置默认中心地点为人民政府
		}else if(address != null && city == null){
			mkSearch.poiSearchInCity("全国", address);
		}else{
			mkSearch.poiSearchInCity(city,address);
		}
	}
	MKSearch mkSearch;
	
	private void showLocationDiglog(Boolean getting){
		Log.d("Map","start activity:" + getting);
		Intent intent = new Intent(getApplicationContext(), CurrentLocationDialogActivity.class);
    	intent.putExtra("getting", getting);
    	intent.putExtra("location", mCurrentLocation);
    	// With CLEAR_TOP, reopening the dialog after a lookup replaces the one already showing
    	// instead of stacking a second copy.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivityForResult(intent, 1);  
	}
	
	@Override
	protected void onDestroy(){
		// hide() alone leaves the dialog in place, so it is dismissed here before the window goes
		// away.
		if(processDialog != null){			
			processDialog.dismiss();				
		}
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		dialogShowing = false;
        // Only RESULT_OK is acted on: the dialog's location intent is forwarded unchanged as this
        // activity's result, and any other result leaves the map open.
        switch (resultCode) {
        case RESULT_OK:
        	setResult(RESULT_OK, data);
        	finish();
        	break;        	        	
        }  
       super.onActivityResult(requestCode, resultCode, data);  
    } 
}
