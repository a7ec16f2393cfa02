/*
 * Sends the shared base request parameters plus the device's SDK version and, from the JSON reply,
 * stores whether the HTML5 screen was chosen, when that choice was made, and the HTML5 resource
 * version. A reply that does not parse as JSON gives error code 106 and leaves every stored value
 * as it was; any other reply gives code 1.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.store.RecommendState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server which screen this device gets (HTML5 list or native list). The choice goes to
 * prefs recommend_html5_prefs/s_last_select ("1"/"0"), its time to recommend_pref/l_time_select_view,
 * and the HTML5 resource version to RecommendState.htmlVersion.
 */
public class UiBucketTask extends MapResponseTask {

	public UiBucketTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 107;
		url = "https://r.recommend.example/api/uibucket";
	}

	/**
	 * Adds osv, the SDK version from DeviceInfo, to the bundle the shared parameters start with.
	 */
	public Bundle buildRequestBundle() {
		Bundle bundle = RecommendParams.buildBaseBundle();
		bundle.putString("osv", DeviceInfo.getInstance().sdkVersion);
		return bundle;
	}

	@Override
	protected Map parseContent(final String response) {
		Map result = new HashMap();
		result.put("tasktype", taskType);
		JSONObject o;
		try {
			o = new JSONObject(response);
		} catch (Exception e) {
			// Returning here skips every pref and state write below.
			setErrorCode(106, result);
			return result;
		}
		// Any html5 value other than the exact string "1", a missing key included, is stored as
		// "0"; "true" or 1.0 both give "0", while the number 1 gives "1".
		String html5 = "1".equals(o.optString("html5")) ? "1" : "0";
		RecommendPrefs.setHtml5Pref(context, "s_last_select", html5);
		RecommendPrefs.setPrefTimestamp(context, "l_time_select_view");
		// A reply without htmlv sets the version to the empty string instead of keeping the
		// previous value.
		RecommendState.getInstance().htmlVersion = o.optString("htmlv", "");
		setErrorCode(1, result);
		return result;
	}
}
