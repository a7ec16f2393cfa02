/*
 * Fetches the list of package names and stores them in preferences as one "|"-joined string. A
 * response that is not JSON, lacks a "data" array, or has an element without "appPkgName" fails
 * the whole task with 106 and stores nothing. On success the result carries error code 1.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.util.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNameListTask extends MapResponseTask {

	public AppNameListTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 101;
		url = "https://r.recommend.example/api/packagelist";
	}

	@Override
	protected Map parseContent(final String response) {
		Log.d("Rmd2.0h", "GetAppNameListTask:" + response);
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
		JSONArray jsonArray;
		try {
			jsonArray = jsonObj.getJSONArray("data");
		} catch (JSONException e) {
			setErrorCode(106, result);
			return result;
		}
		StringBuffer buffer = new StringBuffer();
		String pkgName;
		try {
			for (int i = 0, size = jsonArray.length(); i < size; i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				if (json != null) {
					pkgName = json.getString("appPkgName");
					// The separator goes only between names: ["a","b","c"] becomes "a|b|c".
					if (buffer.length() > 0) {
						buffer.append("|");
					}
					buffer.append(pkgName);
				}
			}
		} catch (JSONException e) {
			setErrorCode(106, result);
			return result;
		}
		// An empty data array leaves the stored names and the fetch timestamp untouched but still
		// reports 1.
		if (buffer.length() > 0) {
			if (context != null) {
				PrefsUtils.put(context, "recommend_pref",
						"s_apppkg_names",
						buffer.toString());
			}
			RecommendPrefs.setPrefTimestamp(context,
					"l_time_getappname");
		}
		setErrorCode(1, result);
		return result;

	}
}
