/*
 * Answers version, network and install-status queries, forwards page-ready events to the list and
 * detail activities, passes stat events to StatHelper, and reads or writes cached data.
 * getListData and getDetailData serve JSON from preferences and fall back to fetching and parsing
 * it, and they update RecommendState's app list and database as a side effect. downloadApk either
 * opens a file that is already downloaded or queues the app with DownloadManager, handing the
 * non-WiFi confirmation to WifiConfirmListener. Most calls go through the shared RecommendState
 * singleton for the context, the app list and the database.
 */
package com.quararex.recommend.js;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.util.PrefsUtils;
import com.quararex.recommend.util.StringUtils;
import com.quararex.recommend.download.DownloadStats;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.CacheEntry;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.stat.StatHelper;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.AppListTask;
import com.quararex.recommend.task.DownloadManager;
import com.quararex.recommend.ui.HtmlAppDetailActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;
import com.quararex.recommend.ui.HtmlBaseActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AppSDK {
    /**
     * The callback is held weakly, so this object does not keep it reachable. getCallBack returns
     * null once the callback has been collected.
     */
    protected WeakReference callback;

    public AppSDK(DownloadCallback callback) {
    	this.callback = new WeakReference(callback);
    }
    
    private Context getApplicationContext() {
    	return RecommendState.getInstance().getContext();
    }
    
    public int getVersion() {
        return 4;
    }
    
    public int isOnline() {
        return NetworkUtil.isNetworkAvailable() ? 1 /* true */ : 0 /* false */;
    }
    
    public String getVersionString() {
        return "2.0h";
    }
    
    public String getSubVersionString() {
        return "";
    }

	private DownloadCallback getCallBack() {
		if( callback == null || callback.get() == null ) {
			return null;
		}
		return (DownloadCallback) callback.get();
	}
    
	public void setJsVersion(String version) {
		StatHelper.count("jsversion", version);
	}
	
	public void onListReady() {
		// Nothing happens if no list activity instance is registered. Otherwise the page-finished
		// notice runs before the version check.
		if (HtmlAppListActivity.getHtmlAppListActivity() != null) {
			HtmlAppListActivity.getHtmlAppListActivity().onPageFinished();
			HtmlAppListActivity.getHtmlAppListActivity().checkVersion();
		}
	}
	
	public void onDetailReady() {
		if (HtmlAppDetailActivity.getHtmlAppDetailActivity() != null) {
			HtmlAppDetailActivity.getHtmlAppDetailActivity().onPageFinished();
		}
	}
	
	public String getAppId() {
	    return RecommendState.getInstance().getAppId(); 
	}
	
	public int isNew(String appId) {
		AppInfo appInfo = RecommendState.getInstance().appList.find(appId);
		// Returns 1 only when the app is in the current list and flagged new, so an unknown id
		// gives 0.
		if (appInfo != null && appInfo.isNew) {
		    return 1; // true
		} else {
		    return 0; // false
		}
	}
    
	public void openDetail(String appId, String appname, String by) {
		// The detail is opened without a network only for an app that RecommendState already
		// holds. An unknown id with no network stops here with a toast.
		if (RecommendState.getInstance().findApp(appId) == null && !NetworkUtil.isNetworkAvailable()) { 
	    	DialogHelper.showToast(getApplicationContext(), "没有检测到网络连接");
			return;
		}
		
	    HtmlAppListActivity html5Activity = HtmlAppListActivity.getHtmlAppListActivity();
	    // The detail activity is started from the list activity, so nothing opens when no list
	    // activity instance exists.
	    if (html5Activity != null) {
	    	Intent it = new Intent(html5Activity, HtmlAppDetailActivity.class);
	    	it.putExtra("appid", appId);
	    	it.putExtra("appname", appname);
	    	it.putExtra("from", by);
	    	html5Activity.startActivity(it);
	    }
    }
	
	public int notifyStatus(String apkName, int versionCode) {
		Context context = getApplicationContext();
		if(context != null){
			int status = RecommendManager.getInstallStatus(context, apkName, versionCode);
	        // Remaps RecommendManager's install status onto the values returned here: 4 gives 0, 3
	        // gives 1, 2 gives 2, and 1 or 0 give 3. A missing context, or any other status, falls
	        // through to 1, the same value as status 3.
	        if (status == 4) {
				return 0;
			} else if (status == 3) {
				return 1;
			} else if (status == 2) {
				return 2;
			} else if (status == 1 || status == 0) {
				return 3;
			}
		}
		return 1;
	}
	
	public int getCurrentVersionCode() {
	    if (getApplicationContext() != null) {
	        PackageManager manager = getApplicationContext().getPackageManager();
	        try {
	            PackageInfo pinfo = manager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
	            return pinfo.versionCode;  
	        } catch (Exception e) {
	            e.printStackTrace();
	            return 0;
	        }
	    } else {
	        return 0;
	    }
	}
	
	public void notifyAction(String key, String value) {
		StatHelper.count(key, value);
	}
	
	public void notifyAction(String name) {
		StatHelper.count(name);
	}
	
	/**
	 * The real-time variants go through StatHelper.report and reportStatus instead of count,
	 * mirroring the pair above.
	 */
	public void notifyRealTimeAction(String key, String value) {
		StatHelper.report(key, value);
	}
	
	public void notifyRealTimeAction(String name) {
		StatHelper.reportStatus(name);
	}
	
	public void setData(String key, String value, String expire) {
		RecommendDatabase db = RecommendState.getInstance().getDatabase();
		if (db != null) {
			CacheEntry entry = new CacheEntry();
			entry.key = key;
			entry.value = value;
			// An expire of "0", with spaces and case ignored, leaves expireTime unset. Any other
			// value must parse as a long, or parseLong throws. No entry is saved when there is no
			// database.
			if (!expire.trim().equalsIgnoreCase("0")) {
				entry.expireTime = Long.parseLong(expire);
			}
			db.saveEntry(entry);
		}
	}
	
	public String getData(String key) {
	    Log.d("Rmd2.0h", "begin to get data from memory of :" + key);
		String result = null;
		RecommendDatabase db = RecommendState.getInstance().getDatabase();
		if (db != null) {
			CacheEntry entry = db.findEntry(key);
		    if (entry == null) {
		        Log.d("Rmd2.0h", "Can't find :" + key + " in db");
		    } else {
		        long expireTime = entry.expireTime;
		        // expireTime is compared as epoch milliseconds with the current time. The value is
		        // returned only while now is at or before that time, so an expired entry reads as
		        // null, just like a missing one.
		        if (System.currentTimeMillis() <= expireTime) {
		            Log.d("Rmd2.0h", "listview is not outdate!");
		            result = entry.value;
		        }
		    }
		}
		return result;
	}
	
	/**
	 * 取出应用列表数据：缓存未过期时直接返回，否则重新请求
	 */
	public String getListData() {
	    // The cached list JSON is read from "s_list_data". An empty or absent value goes straight
	    // to the fetch in the outer else branch.
	    String result = RecommendPrefs.getHtml5Pref(getApplicationContext(), "s_list_data");
	    if(result != null && !result.equalsIgnoreCase("")){
	    	long time = RecommendPrefs.getAppListTime(getApplicationContext());
			// The cache is reused only if it is at most 86400000 ms (24 hours) old and the
			// in-memory app list is non-empty. For example, a list stored 25 hours ago, or an
			// empty list, triggers a refetch.
			if(System.currentTimeMillis() - time <= 86400000L && RecommendState.getInstance().appList != null && RecommendState.getInstance().appList.size() > 0){
				Log.d("Rmd2.0h", "listview is not outdate!");
			}else{
				// The query string is built from the package bundle as key=value& pairs. Empty
				// keys are skipped, a trailing '&' is left, and a null bundle gives no parameters.
				Bundle bundle = RecommendParams.buildPackageBundle(getApplicationContext());
				String paramsString = "";
				if(bundle != null){
					for(String key : bundle.keySet()){
						String value = bundle.getString(key);
						if (!StringUtils.isEmpty(key)) {
							paramsString += (key + "=" + value + "&");
						}
					}
				}
				
				String url = "https://api.appstore.example/api/applist?" + paramsString;	
				// result is cleared before fetching, so a failed fetch returns null instead of the
				// older cached JSON.
				result = null;
				String content = RecommendHelper.fetchContent(url);
				if(content != null){
					Log.d("Rmd2.0h", "listview is outdate, begin to request!");
					result = content;
					
					Log.d("Rmd2.0h", "ListView Data: " + result);
					JSONObject o = null;
					AppInfoList appList = null;
					
					try{
						o = new JSONObject(result);
					}catch(Exception e){
						// Unparseable content returns null before anything is written, so the
						// earlier cache and its timestamp stay as they were.
						return null;
					}
					
					appList = AppListTask.parseAppList(o, getApplicationContext());
					
					// The raw JSON and the fetch time are stored, and the list is saved, even when
					// the parsed list is empty. In that case null is returned and RecommendState
					// is not reloaded.
					RecommendPrefs.setHtml5Pref(getApplicationContext(), "s_list_data", result);
					RecommendPrefs.touchAppListTime(getApplicationContext());

					RecommendManager.saveAppList(getApplicationContext(), appList);
					if(appList.size() == 0){
						result = null;
					}else{
						RecommendState.getInstance().loadAppList();
					}
				}
			}
	    }else{
	    	// Runs the same build, fetch, parse and store sequence as the stale-cache branch
	    	// above, for when no cached JSON exists.
	    	Bundle bundle = RecommendParams.buildPackageBundle(getApplicationContext());

			String paramsString = "";
			if(bundle != null){
				for(String key : bundle.keySet()){
					String value = bundle.getString(key);
					if (!StringUtils.isEmpty(key)) {
						paramsString += (key + "=" + value + "&");
					}
				}
			}
			
			String url = "https://api.appstore.example/api/applist?" + paramsString;	
			result = null;
			String content = RecommendHelper.fetchContent(url);
			if(content != null){
				Log.d("Rmd2.0h", "listview is outdate, begin to request!");
				result = content;
				
				Log.d("Rmd2.0h", "ListView Data: " + result);
				JSONObject o = null;
				AppInfoList appList = null;
				
				try{
					o = new JSONObject(result);
				}catch(Exception e){
					return null;
				}
				
				appList = AppListTask.parseAppList(o, getApplicationContext());
				
				RecommendPrefs.setHtml5Pref(getApplicationContext(), "s_list_data", result);
				RecommendPrefs.touchAppListTime(getApplicationContext());

				RecommendManager.saveAppList(getApplicationContext(), appList);
				if(appList.size() == 0){
					result = null;
				}else{
					RecommendState.getInstance().loadAppList();
				}
			}
	    }
	    
	    return result;
	}
	
	public String getDetailData(final String appId) {
		String result = "";
		//获取缓存数据
		if(appId == null){
			return result;
		}
		
		// The cached detail is looked up by app id. Only an empty result leads to a network fetch,
		// and a non-empty one is returned as it is.
		result = PrefsUtils.getString(getApplicationContext(), "recommend_html5_prefs", appId);
			
		if(StringUtils.isEmpty(result)){
			Bundle bundle = null;
			String paramsString = "";
			String url = "";
			if(!TextUtils.isEmpty(appId)){
				bundle = RecommendParams.buildBaseBundle();
				bundle.putString("dappid", appId);
				
				for(String key : bundle.keySet()){
					String value = bundle.getString(key);
					if (!StringUtils.isEmpty(key)) {
						paramsString += (key + "=" + value + "&");
					}
				}
				
				url = "https://api.appstore.example/api/appdetail?" + paramsString;	
			}
			// A null response returns "". An unparseable body, a missing AppDataDetail object, or
			// an app that fails to parse returns "" too.
			String content = RecommendHelper.fetchContent(url);
			if(content == null){
				result = "";
				return result;
			}else{
				result = content;
			}
			
			JSONObject o = null;
			try{
				o = new JSONObject(result);
				// The caller gets the whole response text, but only its AppDataDetail object is
				// parsed into an AppInfo.
				o = o.getJSONObject("AppDataDetail");
			}catch(Exception e){
				result = "";
				return result;
			}
			
			
			AppInfo storageApp = AppListTask.parseAppInfo(o);
			if(storageApp == null){
				result = "";
				return result;
			}
			
			RecommendManager.updateAppStatus(storageApp);
			
			// An app that RecommendState does not yet hold is added to the in-memory list marked
			// not visible, and is inserted into the database when one exists. An app already known
			// is left as it is after updateAppStatus.
			if (RecommendState.getInstance().findApp(storageApp.appId) == null) {
				storageApp.visible = false;
				RecommendState.getInstance().appList.add(storageApp);
				RecommendDatabase db = RecommendState.getInstance().getDatabase();
				if(db != null){
					db.insert(storageApp);
				}
			}
			//把内容缓存到sharePrefrence中去
			PrefsUtils.put(getApplicationContext(), "recommend_html5_detail_data", appId, result);
		}
		return result;
	}
	
	public void downloadApk(final String appId, final int sourceType) {
		if (appId == null) {
			return;
		}
		
		AppInfo appInfo = RecommendState.getInstance().appList.find(appId);
		if (appInfo == null) {
		    Log.d("Rmd2.0h", "Can't find app:" + appId);
		    return;
		}
		
		// sourceType 1 uses the list activity as the UI host, and any other value uses the detail
		// activity. Either lookup may give null.
		final HtmlBaseActivity html5Activity = (sourceType == 1 ? HtmlAppListActivity.getHtmlAppListActivity() : HtmlAppDetailActivity.getHtmlAppDetailActivity());
		DownloadItem item = RecommendState.getInstance().findNotification(appInfo.appId);
		
		// An item with status 6 only gets a toast and the call stops, so no install or new
		// download starts for it.
		if(item != null && item.status == 6){
			DialogHelper.showToast(html5Activity, item.getTitle() + "正在取消下载");
			return;
		}
		
		boolean install = false;
		// For app status 1 or 0 with an existing download item, the saved file is opened and
		// counted as an install, and queuing is skipped. Without a host activity, the call falls
		// through to addTask instead.
		if(appInfo.status == 1 || appInfo.status == 0){
			if(item != null){
				if(html5Activity != null && item != null){
					//从下载管理直接取安装
					RecommendHelper.openFile(html5Activity, html5Activity, item.savePath);
					install = true;
					DownloadStats.reportInstall(appInfo.appId);
				}
			}
		}
		
		if(!install){
			Context context = RecommendState.getInstance().appContext;
			if(context != null){
				// addTask's result picks the response: -3 raises a confirmation dialog, -2, 1 and
				// 0 each show a toast, and any other value shows nothing.
				int ret = DownloadManager.getInstance().addTask(appInfo, html5Activity);
				if(ret == -3){
					//非wifi环境需要用户确认
					WifiConfirmListener listener = new WifiConfirmListener(AppSDK.this, sourceType, appInfo);
					DialogHelper dialog = new DialogHelper(html5Activity);
					dialog.showSimpleDialog("提示", "当前网络不是WiFi，确定要下载吗", listener);
				}else if(ret == -2){
					DialogHelper.showToast(context, appInfo.appName + "已经在下载队列中等待");
				}else if(ret == 1){
					DialogHelper.showToast(context, appInfo.appName + "在WiFi联网后将自动下载");
				}else if(ret == 0){
					DialogHelper.showToast(context, appInfo.appName + "已经加入队列等待下载");
				}
			}
		}
	}
}
