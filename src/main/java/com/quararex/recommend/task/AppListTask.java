/*
 * Downloads the recommended-app list, stores it and records when it was fetched. parseContent
 * parses the response and builds an AppInfoList from the "topData" array, then the "others" array.
 * It saves the list through the manager and touches the list timestamp; only a response that is
 * not JSON gives error 106. Each array entry goes through parseAppInfo. Only entries that parse
 * fully are marked visible, have their icon cached and are added.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.util.DateFormatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListTask extends MapResponseTask {

	public AppListTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 102;
		url = "https://r.recommend.example/api/applist";
	}

	@Override
	protected Map parseContent(final String response) {
		Log.d("Rmd2.0h", "GetAppListTask:" + response);
		Map result = new HashMap();
		result.put("tasktype", taskType);
		result.put("errcode", 1);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
		} catch (Exception e) {
			setErrorCode(106, result);
			return result;
		}
		// Even when neither array is present, the empty list is saved and the fetch time updated,
		// and the result still reports 1.
		AppInfoList newAppList = parseAppList(jsonObj, context);
		RecommendManager.saveAppList(context, newAppList);
		RecommendPrefs.touchAppListTime(context);
		setErrorCode(1, result);
		return result;
	}

	public static AppInfoList parseAppList(final JSONObject jsonObj,
			final Context context) {
		AppInfoList appInfoList = new AppInfoList();
		try {
			JSONArray array = jsonObj.getJSONArray("topData");
			if (array != null) {
				for (int i = 0, size = array.length(); i < size; i++) {
					AppInfo appInfo = parseAppInfo(array.getJSONObject(i));
					if (appInfo != null) {
						appInfo.visible = true;
						appInfo.cacheIcon(context);
						appInfoList.add(appInfo);
					}
				}
			}
		} catch (JSONException e) {
			Log.d("Rmd2.0h", e.getMessage());
		}
		try {
			// Handled like topData; these entries are appended after all topData entries.
			JSONArray array = jsonObj.getJSONArray("others");
			if (array != null) {
				for (int i = 0, size = array.length(); i < size; i++) {
					AppInfo appInfo = parseAppInfo(array.getJSONObject(i));
					if (appInfo != null) {
						appInfo.visible = true;
						appInfo.cacheIcon(context);
						appInfoList.add(appInfo);
					}
				}
			}
		} catch (JSONException e) {
			Log.d("Rmd2.0h", e.getMessage());
		}
		return appInfoList;
	}

	/**
	 * Reads the list-item form of a record: the description comes from "slogan" and isListItem is
	 * true, and the picture path, size, download count, version name and language are left unset.
	 */
	public static AppInfo parseAppInfo(final JSONObject jsonObj) {
		AppInfo appInfo = null;
		if (jsonObj != null) {
			try {
				appInfo = new AppInfo();
				appInfo.appId = jsonObj.getString("appid");
				appInfo.appName = jsonObj.getString("appName");
				appInfo.description = jsonObj.getString("slogan");
				appInfo.author = jsonObj.getString("appauthor");
				appInfo.sortNo = jsonObj.getInt("appSortNO");
				appInfo.packageName = jsonObj.getString("appPkgName");
				// A missing or non-integer version code becomes 0, so the entry is kept.
				try {
					appInfo.versionCode = jsonObj.getInt("appPkgVersionCode");
				} catch (Exception e) {
					appInfo.versionCode = 0;
				}
				appInfo.iconPath = jsonObj.getString("appIconPath");
				appInfo.downloadPath = jsonObj.getString("appDownPath");
				appInfo.isListItem = true;
				Date date = DateFormatter.parse(jsonObj.getString("appCreateTime"),
						null);
				if (date != null) {
					appInfo.createTime = date.getTime();
				} else {
					appInfo.createTime = 0;
				}
			} catch (JSONException e) {
				appInfo = null;
				Log.d("Rmd2.0h", e.getMessage());
			}
		}
		return appInfo;
	}
}
