/*
 * Application-wide holder that creates and hands out the shared services, the map manager and the
 * version code. onCreate stores the instance in a static field first, then builds the location
 * history, user, current location and local cart services and initialises the binding library and
 * the cookie sync manager. SyncCookie copies the user's token, cart key, version code and screen
 * density into WebView cookies for the site the web pages load.
 */
package com.brivanex;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.CacheManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.brivanex.remote.CurrentLocationService;
import com.brivanex.remote.LocalShoppingCartService;
import com.brivanex.remote.LocationHistoryService;
import com.brivanex.remote.UserService;
import com.brivanex.vo.UserProfile;

import gueei.binding.Binder;

import java.lang.reflect.Method;
import java.util.Date;

public class BrivaNexApplication extends Application {
	
	public BMapManager bMapManager;
	
	private LocationHistoryService locationHistoryService;
	private UserService userService;
	private CurrentLocationService currentLocationService;
	private LocalShoppingCartService localShoppingCarService;
	
	private static BrivaNexApplication app;
	
	private int version;

	public int getVersion() {
		return version;
	}

	public LocalShoppingCartService getLocalShoppingCarService() {
		return localShoppingCarService;
	}

	public UserService getUserService() {
		return userService;
	}
	
	public LocationHistoryService getLocationHistoryService() {
		return locationHistoryService;
	}

	public CurrentLocationService getCurrentLocationService() {
		return currentLocationService;
	}

	@Override
	public void onCreate() {
		
		// Set first because MyGeneralListener, a static class, reaches a Context only through this
		// field.
		app=this;
		
		super.onCreate();

		initMap();
		
		locationHistoryService = new LocationHistoryService(this.getApplicationContext());
		locationHistoryService.Init();
		
		userService=new UserService(this);
		currentLocationService=new CurrentLocationService(this);
		
		localShoppingCarService=new LocalShoppingCartService(this);
		localShoppingCarService.Init();
		
		Binder.init(this);	
		
		try {
			// Falls back to 0 if the package is not found; the value is sent later as the Version
			// cookie.
			version=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			version=0;
		}
		
		// CookieSyncManager.getInstance in SyncCookie fails unless createInstance has already run,
		// so it happens at startup.
		CookieSyncManager.createInstance(this.getApplicationContext());
	}
	
	public void SyncCookie(){
		CookieManager cookieManager = CookieManager.getInstance();
		String cookiesValues=null;
		
        UserProfile userProfile=userService.getUserProfile();
		// Without a profile or token the Token cookie is written empty with a past expiry (months
		// are zero-based, so this is 1 February 1900), which makes the WebView drop it.
		if (userProfile==null || userProfile.getToken()==null){
			// Date years count from 1900, so 0 is the year 1900
			Date date=new Date(0,1,1);
			cookiesValues="Token=;expires="+date.toGMTString()+";";
		}else{
			cookiesValues="Token="+userProfile.getToken();
		}
		cookieManager.setCookie("m.takeout.example", cookiesValues);
		
		// Each setCookie call carries one name=value pair, e.g. "DensityDpi=240" on a 240 dpi
		// screen; sync then flushes them all.
		cookiesValues="ShopCarKey="+userService.getShopCarKey().toString();
		cookieManager.setCookie("m.takeout.example", cookiesValues);
		
		cookiesValues="Version="+this.getVersion();
		cookieManager.setCookie("m.takeout.example", cookiesValues);
		
		int densityDpi=this.getResources().getDisplayMetrics().densityDpi;
		cookiesValues="DensityDpi="+densityDpi;
		cookieManager.setCookie("m.takeout.example", cookiesValues);
		
		CookieSyncManager.getInstance().sync();
	}
	
    @Override
    public void onTerminate() {
    	destroyMap();
    	super.onTerminate();
    }
    
    public void initMap() {
		bMapManager = new BMapManager(this);
		bMapManager.init(getString(R.string.map_baidu_key), new MyGeneralListener());	
    }
    
    private void destroyMap(){
    	// Nulling the field turns a second call into a no-op.
    	if (bMapManager != null) {
			bMapManager.destroy();
			bMapManager = null;
		}
    }
    
	// Disables the WebView cache through a hidden CacheManager method
	private void disableWebViewCache(){	
		try {
			Method m;
			m = CacheManager.class.getDeclaredMethod("setCacheDisabled", 
					boolean.class);
			m.setAccessible(true);
			m.invoke(null, true);
		} catch (Throwable e) {
			Log.i("app", "Reflection failed", e);
		}		
	}
    	
	static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			 Toast.makeText(app.getApplicationContext(), "您的网络出错啦！",
			     Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			 // Only code 300 shows a message; other permission codes are ignored, while any
			 // network error code shows the network toast.
			 if (iError == 300) {
			     //授权Key错误：
				 Toast.makeText(app.getApplicationContext(), 
						 "请输入正确的授权Key！", Toast.LENGTH_LONG).show();
			 }
		}
	}

}
