/*
 * Public entry points for the recommendation SDK. init validates the app and channel ids, starts
 * StatManager and RecommendManager and, on SDK versions above 7, may request a fresh UI bucket.
 * The open methods then choose between the plain and HTML5 app lists from two stored preferences
 * and start the matching activity. The static flags are shared state: bInit gates the open
 * methods, and the HTML5 flags are rewritten on every open. getUpdateCount, check, close and the
 * setters work on their own, and startService and stopService hand off to RecommendScheduler.
 */
package com.quararex.recommend.api;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.core.StatManager;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.util.AppUtils;
import com.quararex.recommend.util.PrefsUtils;
import com.quararex.recommend.util.StringUtils;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.stat.StatHelper;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.UiBucketTask;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;

public class RecommendAPI {
	/**
	 * Consecutive position codes 0, 1 and 2.
	 */
	public static final int MAIN_TOP    = 0;
    public static final int MAIN_BUTTOM = MAIN_TOP + 1;
    public static final int SETTING     = MAIN_BUTTOM + 1;

	/**
	 * Set true only by a successful init; both open methods refuse to run while it is false.
	 */
	public static boolean bInit=false;
	/**
	 * Both HTML5 flags are rewritten by each open call; after it, bCurrentHTML5 equals
	 * bLastIsHTML5.
	 */
	public static boolean bCurrentHTML5=false;
	public static boolean bLastIsHTML5=false;
	public static boolean bNeedUpdate=false;

	/**
	 * Opens its own database and counts listed apps whose install status is 0, 1 or 2, or that
	 * carry hasUpdate, then closes it; returns 0 if opening throws SQLiteException. Example:
	 * statuses 0, 5 and 7 with hasUpdate false, false and true give 2.
	 */
	public static int getUpdateCount(Context context){
		int ret = 0;
		RecommendDatabase database = null;
		if (null == database) {
			try{
				database = new RecommendDatabase(context);
			}catch(SQLiteException e){
				return ret;
			}
		}

		AppInfoList appList = database.loadAppList();
		if (appList != null) {
			for (int i = 0; i < appList.size(); i++) {
				AppInfo app = appList.get(i);
				// Null entries and entries without a package name are skipped.
				if (app == null || app.packageName == null)
					continue;
				int status;
				status = RecommendManager.getInstallStatus(context, 
						app.packageName, app.versionCode);
				// statuses 0 to 2 always count, any other only when an update is flagged
				if (status == 2
						|| status == 1
						|| status == 0) {
					ret++;
				}else{
					if(app.hasUpdate)
						ret++;
				}
			}
		}
		database.close();
		return ret;

	}
	
	public static void onCrash() {
		StatHelper.count("crash");

	}
	
	/**
	 * Missing or unrecognised values default to HTML5, so only an exact "0" returns false.
	 */
	private static boolean isCurrentHtml5(Context context){
		
		String method=RecommendPrefs.getHtml5Pref(context, "s_cur_select");
		if(TextUtils.isEmpty(method)){
			return true;
		}else if(!method.equals("1")&&!method.equals("0")){
			return true;
		}
		
		return (method.equals("1"))?true:false;
	}
	
	/**
	 * Trims and ignores case, and returns false only for "0"; an empty or any other value gives
	 * true.
	 */
	private static boolean isLastHtml5(Context context){
		String last=RecommendPrefs.getHtml5Pref(context, "s_last_select");
		if(StringUtils.isEmpty(last)){
			return true;
		}else{
			return (last.trim().equalsIgnoreCase("1")||!last.trim().equalsIgnoreCase("0"))?true:false;
		}
	}
	
	/**
	 * 只在初始化时判断2.0-h5的资源是否要更新
	 */
	private static boolean isNeedUpdate(Context context){
	  // Stays true if either selection pref is empty; otherwise it is true only when more than
	  // 86400000 ms (one day) have passed since l_time_select_view. Example: a timestamp three
	  // hours old gives 10800000, which is within the day, so the result is false.
	  boolean bCacheOutdate=true;
	  if(StringUtils.isEmpty(RecommendPrefs.getHtml5Pref(context, "s_cur_select"))||StringUtils.isEmpty(RecommendPrefs.getHtml5Pref(context, "s_last_select"))){
		  bCacheOutdate=true;
	  }else{
		  long lastTime=RecommendPrefs.getPrefTimestamp(context, "l_time_select_view");
		  if((System.currentTimeMillis()-lastTime)<=86400000L){
			  bCacheOutdate=false;
			  Log.d("Rmd2.0h", "html5 view cache time not outdate:"+String.valueOf(System.currentTimeMillis()-lastTime));
		  }else{
			  bCacheOutdate=true;
			  Log.d("Rmd2.0h", "html5 view cache time outdate:"+String.valueOf(System.currentTimeMillis()-lastTime));
		  }
	  }
	  return bCacheOutdate;
	  
	}
	
	/**
	 * Returns false for null; otherwise checks three activities and then five permissions in
	 * order, toasting only the first missing one and returning false, and returns true when all
	 * are present.
	 */
	public static boolean check(Activity context) {

		if (context != null) {

			
			if (!AppUtils.hasActivity(context,
					"com.quararex.recommend.ui.AppListActivity")) {
				DialogHelper.showToast(context, "com.quararex.recommend.ui.AppListActivity"
						+ " not exist, please add first");
				return false;
			} else if (!AppUtils.hasActivity(context,
					"com.quararex.recommend.ui.AppDetailActivity")) {
				DialogHelper.showToast(context, "com.quararex.recommend.ui.AppDetailActivity"
						+ " not exist, please add first");
				return false;
			} else if (!AppUtils.hasActivity(context,
					"com.quararex.recommend.ui.DownloadActivity")) {
				DialogHelper.showToast(context, "com.quararex.recommend.ui.DownloadActivity"
						+ " not exist, please add first");
				return false;
			} else if (!AppUtils.hasPermission(context,
					Manifest.permission.INTERNET)) {
				DialogHelper.showToast(context, Manifest.permission.INTERNET
						+ " permission not allow, please add first");
				return false;
			} else if (!AppUtils.hasPermission(context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogHelper.showToast(context, Manifest.permission.WRITE_EXTERNAL_STORAGE
						+ " permission not allow, please add first");
				return false;
			} else if (!AppUtils.hasPermission(context,
					Manifest.permission.READ_PHONE_STATE)) {
				DialogHelper.showToast(context, Manifest.permission.READ_PHONE_STATE
						+ " permission not allow, please add first");
				return false;
			} else if (!AppUtils.hasPermission(context,
					Manifest.permission.ACCESS_WIFI_STATE)) {
				DialogHelper.showToast(context, Manifest.permission.ACCESS_WIFI_STATE
						+ " permission not allow, please add first");
				return false;
			} else if (!AppUtils.hasPermission(context,
					Manifest.permission.ACCESS_NETWORK_STATE)) {
				DialogHelper.showToast(context, Manifest.permission.ACCESS_NETWORK_STATE
						+ " permission not allow, please add first");
				return false;
			}

			return true;
		}
		
		return false;
	}

	public static boolean init(Context context, String appId, String channelId) {
		// Once an init has succeeded, later calls return true without rechecking the ids.
		if(bInit){
			return true;
		}
		
		if (TextUtils.isEmpty(appId)) {
			DialogHelper.showToast(context, "AppId must be seted");
			return false;
		}
		// appId is stored before channelId is checked, so a call rejected for its channel still
		// leaves appId set.
		RecommendState.getInstance().appId = appId;
		
		// Unlike appId, a channelId made only of whitespace is rejected too.
		if (channelId == null || channelId.trim().equalsIgnoreCase("")) {
			DialogHelper.showToast(context, "ChannelId must be seted");
			return false;
		}
		RecommendState.getInstance().channelId = channelId;

		StatManager.getInstance().init();
		RecommendManager.getInstance().start(context);
		// bInit is set before the SDK check, so on SDK 7 or lower init succeeds without the UI
		// bucket request.
		bInit=true;
		
		// parseInt throws NumberFormatException if sdkVersion is not a decimal number.
		Integer isdkVersion = Integer.parseInt(DeviceInfo.getInstance().sdkVersion);
        if(null == isdkVersion)
        	isdkVersion = 0;
        if(isdkVersion <= 7)
        {
        	return true;
        }
        // The bucket is requested only when isNeedUpdate finds the cached HTML5 view missing or
        // older than a day.
        bNeedUpdate=isNeedUpdate(context);
        if(bNeedUpdate){
    	  Log.d("Rmd2.0h", "begin to get ui bucket");
    	  UiBucketTask uiTask = new UiBucketTask(context, null);
			TaskExecutor.execute(uiTask, uiTask.buildRequestBundle(), false);
      }
      
      
		return true;
	}

	public static void setSdid(String sdid) {
		// Null is stored as an empty string; setPhoneNum follows the same rule.
		if (sdid == null)
			sdid = "";
		RecommendState.getInstance().sdid = sdid;
	}
	
	public static void setPhoneNum(String phoneNum) {
		if (phoneNum == null)
			phoneNum = "";
		RecommendState.getInstance().phoneNum = phoneNum;
	}
	
	/**
	 * Stored as an Integer under from_pos in the recommend_stat_prefs file.
	 */
	public static void setFromPos(Context context, int pos) {
		PrefsUtils.put(context, "recommend_stat_prefs", "from_pos", Integer
				.valueOf(pos));
	}

	/**
	 * Closes the shared database first, then cancels one notification per non-null download item,
	 * using its taskId as the notification id; without a stored context nothing is cancelled.
	 */
	public static void close() {
		RecommendState.getInstance().closeDatabase();
		DownloadList notificationList = RecommendState.getInstance().notificationList;
		if (notificationList != null) {
			Context context = RecommendState.getInstance().getContext();
			if (context != null) {
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null) {
					for (int i = 0; i < notificationList.size(); i++) {
						DownloadItem downloadItem = notificationList.get(i);
						if (downloadItem != null) {
							nm.cancel(downloadItem.taskId);
						}
					}

				}
			}
		}
	}
	
	/**
	 * Opens the recommendation list from a context that is not an activity,
	 * so the activity is started in a new task.
	 */
	public static boolean openRecommendActivityFromService(Context context){
		// Requires a prior successful init, else it toasts and returns false.
		if(!bInit){
			DialogHelper.showToast(context, "init failed");
			return false;
		}
		
		Integer isdkVersion = Integer.parseInt(DeviceInfo.getInstance().sdkVersion);
        if(null == isdkVersion)
        	isdkVersion = 0;
        // SDK 7 or lower always gets the plain list, without reading or writing the HTML5 prefs.
        if(isdkVersion <= 7)
        {
        	Log.d("Rmd2.0h", "android SDK is too lower, non-html to show");
        	Intent thisIntent = new Intent();
    		thisIntent.setClass(context, AppListActivity.class);
    		thisIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    		context.startActivity(thisIntent);
        	return true;
        }
		bCurrentHTML5=isCurrentHtml5(context);
		bLastIsHTML5=isLastHtml5(context);
		
		//上一次和这一次请求的显示与否不同，则清空缓存数据库
		if(bCurrentHTML5!=bLastIsHTML5){
			RecommendDatabase store=RecommendState.getInstance().getDatabase();
			if(null!=store){
				store.clearAppTable();
				store.clearActionLog();
				store.clearDownloadTable();
			}
			// The app list time is reset to 0 along with the cleared tables.
			RecommendPrefs.setAppListTime(context, 0L);
		}
		// The current choice is replaced by the last one, saved back as "1" or "0" and copied to
		// RecommendState.useHtml5. Example: s_cur_select "0" and s_last_select "1" clear the
		// tables, save "1" and start HtmlAppListActivity.
		bCurrentHTML5=bLastIsHTML5;
		RecommendPrefs.setHtml5Pref(context, "s_cur_select", (bCurrentHTML5?"1":"0"));
		RecommendState.getInstance().useHtml5=bCurrentHTML5;
		if(!bCurrentHTML5){
			
			Log.d("Rmd2.0h", "Current view is non html5");
			Intent thisIntent = new Intent();
			thisIntent.setClass(context, AppListActivity.class);
			thisIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(thisIntent);
			
		}else{
			Log.d("Rmd2.0h", "Current view is html5");
			Intent thisIntent = new Intent();
			thisIntent.setClass(context, HtmlAppListActivity.class);
			thisIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(thisIntent);

		}
        return true;
	}
	
	/**
	 * Same flow as openRecommendActivityFromService, reading and writing prefs through the
	 * application context; only the low-SDK branch adds FLAG_ACTIVITY_NEW_TASK, so both list
	 * activities otherwise open in the caller's task.
	 */
	public static boolean openRecommendActivity(Activity context){
		if(!bInit){
			DialogHelper.showToast(context, "init failed");
			return false;
		}
		
		Integer isdkVersion = Integer.parseInt(DeviceInfo.getInstance().sdkVersion);
        if(null == isdkVersion)
        	isdkVersion = 0;
        if(isdkVersion <= 7)
        {
        	Log.d("Rmd2.0h", "android SDK is too lower, non-html to show");
        	Intent thisIntent = new Intent();
    		thisIntent.setClass(context, AppListActivity.class);
    		thisIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    		context.startActivity(thisIntent);
        	return true;
        }
		bCurrentHTML5=isCurrentHtml5(context.getApplicationContext());
		bLastIsHTML5=isLastHtml5(context.getApplicationContext());
		
		//上一次和这一次请求的显示与否不同，则清空缓存数据库
		if(bCurrentHTML5!=bLastIsHTML5){
			RecommendDatabase store=RecommendState.getInstance().getDatabase();
			if(null!=store){
				store.clearAppTable();
				store.clearActionLog();
				store.clearDownloadTable();
			}
			RecommendPrefs.setAppListTime(context.getApplicationContext(), 0L);
		}
		bCurrentHTML5=bLastIsHTML5;
		RecommendPrefs.setHtml5Pref(context.getApplicationContext(), "s_cur_select", (bCurrentHTML5?"1":"0"));
		RecommendState.getInstance().useHtml5=bCurrentHTML5;
		if(!bCurrentHTML5){
			
			Log.d("Rmd2.0h", "Current view is non html5");
			Intent thisIntent = new Intent();
			thisIntent.setClass(context, AppListActivity.class);
			context.startActivity(thisIntent);
			
		}else{
			Log.d("Rmd2.0h", "Current view is html5");
			Intent thisIntent = new Intent();
			thisIntent.setClass(context, HtmlAppListActivity.class);
			context.startActivity(thisIntent);

		}
        return true;
	}
	

	/**
	 * Only starts the scheduler; it does not set bInit.
	 */
	public static void startService(Context context, String appId,
			String channelId) {
		RecommendScheduler.start(context, appId, channelId);
	}

	/**
	 * The context is not used.
	 */
	public static void stopService(Context context) {
		RecommendScheduler.stop();
	}
}
