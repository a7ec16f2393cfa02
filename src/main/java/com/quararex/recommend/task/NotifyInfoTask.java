package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.store.RecommendState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks for the notices newer than the last notify timestamp. The answer's timestamp is kept in
 * prefs (l_timestamp_notify) and in nt.rc, the check time in l_time_notifyad, and the server
 * versions it carries in the config store.
 */
public class NotifyInfoTask extends MapResponseTask {

	public NotifyInfoTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 106;
		url = "https://r.recommend.example/api/notify";
	}

	/**
	 * Only an unparsable body is an error. A missing or non-positive timestamp keeps the stored
	 * notify time, but l_time_notifyad is still stamped. The config update gets null for an absent
	 * mss or mr.
	 */
	@Override
	protected Map parseContent(final String response) {
		Map result = new HashMap();
		result.put("tasktype", taskType);
		JSONObject o;
		try {
			o = new JSONObject(response);
		} catch (Exception e) {
			setErrorCode(106, result);
			return result;
		}
		long timestamp = o.optLong("timestamp", 0L);
		if (timestamp > 0) {
			RecommendPrefs.setNotifyTime(context, timestamp);
			RecommendHelper.writeLocalFile(String.valueOf(timestamp), "nt.rc");
		}
		RecommendPrefs.setPrefTimestamp(context, "l_time_notifyad");
		if (RecommendState.getInstance().config != null) {
			RecommendState.getInstance().config.update(o.optString("mss", null), o.optString("mr", null));
		}
		setErrorCode(1, result);
		return result;
	}
}
