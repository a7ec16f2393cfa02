/*
 * Fetches the detail record for one app and swaps it into the shared app list. parseContent turns
 * the response into a JSON object and hands it to parseAppDetail. On success it removes any entry
 * with the same app id before adding the new one. The result map carries the task type and an
 * error code: 1 on success, or 106 when the text is not JSON or the detail cannot be read.
 * parseAppDetail is static and returns null rather than a partly filled AppInfo.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.util.DateFormatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailTask extends MapResponseTask {

	public AppDetailTask(final Context context, final DownloadCallback listener) {
		super(context, listener);
		taskType = 103;
		url = "https://r.recommend.example/api/appdetail";
	}

	@Override
	protected Map parseContent(final String response) {
		Log.d("Rmd2.0h",this.getClass().getName() + ":" + response);
		Map result = new HashMap();
		result.put("tasktype", taskType);
		// This starting value is replaced through setErrorCode on every path below.
		result.put("errcode", 1);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
		} catch (Exception e) {
			setErrorCode(106, result);
			return result;
		}
		AppInfo appInfo = parseAppDetail(jsonObj);
		if (appInfo == null) {
			setErrorCode(106, result);
		} else {
			RecommendState state = RecommendState.getInstance();
			// Removing before adding keeps the list from holding two records for the same app id.
			state.appList.remove(state.findApp(appInfo.appId));
			state.addApp(appInfo);
			setErrorCode(1, result);
		}
		return result;
	}

	public static AppInfo parseAppDetail(final JSONObject jsonObj) {
		AppInfo appInfo = null;
		if (jsonObj != null) {
			JSONObject app;
			try {
				app = jsonObj.getJSONObject("AppDataDetail");
			} catch (JSONException e3) {
				// Without an "AppDataDetail" object nothing is built and null is returned.
				return appInfo;
			}
			try {
				appInfo = new AppInfo();
				appInfo.appId = app.getString("appid");
				appInfo.isListItem = false;
				appInfo.appName = app.getString("appName");
				appInfo.description = app.getString("appDesc");
				appInfo.author = app.getString("appauthor");
				appInfo.sortNo = app.getInt("appSortNO");
				appInfo.iconPath = app.getString("appIconPath");
				appInfo.downloadPath = app.getString("appDownPath");
				appInfo.packageName = app.getString("appPkgName");
				// A missing or non-integer version code falls back to 0 instead of rejecting the
				// whole record.
				try {
					appInfo.versionCode = app.getInt("appPkgVersionCode");
				} catch (Exception e) {
					appInfo.versionCode = 0;
				}
				appInfo.picturePath = app.getString("appPicturePath");
				appInfo.downloadCount = app.getInt("appDownNum");
				appInfo.size = app.getString("appSize");
				appInfo.versionName = app.getString("appPkgVersionName");
				appInfo.language = app.getString("appLanguage");
				// A creation time the formatter cannot read gives createTime 0 rather than an
				// error.
				Date date = DateFormatter.parse(app.getString("appCreateTime"), null);
				if (date != null) {
					appInfo.createTime = date.getTime();
				} else {
					appInfo.createTime = 0;
				}
			} catch (JSONException e) {
				appInfo = null;
				Log.d("Rmd2.0h",e.getMessage());
			}
		}
		return appInfo;
	}
}
