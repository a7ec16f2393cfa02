/*
 * Holds process-wide recommendation state in one lazily created instance: ids, config, the
 * in-memory app and download lists, the shared database and the application context. init loads
 * config and then calls setup. setup opens the database once, fills an empty notification list
 * from it and stamps the first upload time. Other callers read the lists and database through this
 * instance.
 */
package com.quararex.recommend.store;

import android.content.Context;

import com.quararex.recommend.util.StringUtils;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.model.config.ConfigStore;

import java.util.Collections;

public class RecommendState {
	private static RecommendState instance = null;
	
	private RecommendState(){
		
	}

	public static RecommendState getInstance() {
		if (instance == null) {
			instance = new RecommendState();
		}
		return instance;
	}
	
	public ConfigStore config = null;
	public String appId = "";
	public String phoneNum = "";
	public String channelId = "";
	public String sdid = "";
	public boolean useHtml5 = false;
	public String htmlVersion = "";
	public String extra = "";
	public AppInfoList appList = new AppInfoList();
	public DownloadList notificationList = new DownloadList();
	public RecommendDatabase database = null;
	public Context appContext;
	public Context getContext() {
		return appContext;
	}
	
	public RecommendDatabase getDatabase() {
		return database;
	}
	
	public void init(Context context) {
		if (context == null)
			return;
		
		config = ConfigStore.load(context);
		setup(context);
	}
	
	public void setup(Context context) {
		// The database is opened only once; later setup calls reuse it and only replace the stored
		// context.
		if (null == database)
			database = new RecommendDatabase(context);
		
		appContext = context;
		
		if (notificationList == null || (notificationList.size() == 0
				&& database != null && database.isOpen()))
			notificationList = database.loadDownloadList();
		
			// While the upload time reads 0, it is touched and the current time in milliseconds is
			// written to a local file named tj.rc.
			if (RecommendPrefs.getUploadTime(getContext()) == 0L) {
				RecommendPrefs.touchUploadTime(getContext());
				RecommendHelper.writeLocalFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
			}
		
	}
	
	public void closeDatabase() {
		if (database != null && database.isOpen())
			database.close();
	}
	
	public String getAppId() {
		if (!StringUtils.isEmpty(appId)) {
			return appId;
		}
		
		return "";
	}
	
	public AppInfo findApp(String appId) {
		return getInstance().appList.find(appId);	
	}
	
	public DownloadItem findNotification(String appId) {
		return getInstance().notificationList.find(appId);
	}
	
	public AppInfoList getAppList() {
		if (appList == null)
			return null;
		else{
			// Sorts the shared list in place on every call, by AppInfo's natural ordering.
			Collections.sort(appList.getList());
			return appList;
		}
		
	}

	public void setAppList(AppInfoList list) {
		appList = list;
	}
	
	public void addApp(AppInfo app) {
		appList.add(app);
	}
	
	public void loadAppList() {
		// Loads from the database only when the in-memory list is null or empty, so a filled list
		// is never overwritten.
		if ((appList == null || appList.size() == 0) && database != null && database.isOpen())
			appList = database.loadAppList();
	}
}
