/*
 * Collects usage counters into a gzipped JSON upload and, once a reply arrives, empties the action
 * log and records the upload time. buildUploadBody first moves the qualifying counters out of the
 * stat prefs into the database's action log, so they stay in the store until a reply clears them.
 * It then serialises the whole log; parseContent clears that log and touches the upload timestamp.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the usage counters. buildUploadBody moves the hourly counters of recommend_stat_prefs
 * into the store's action log and builds the gzipped JSON body (common parameters, frompos,
 * actions); a successful upload empties the log and records l_time_uploadactionlog.
 */
public class UploadActionLogTask extends ByteArrayRequestTask {

	public UploadActionLogTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 108;
		url = "https://r.recommend.example/api/uploadlog";
	}

	/** The body to send, or null when there is nothing to upload. */
	public byte[] buildUploadBody() {
		RecommendDatabase store = RecommendState.getInstance().getDatabase();
		// Without a context or an open store the counters stay in prefs and nothing is sent.
		if (context == null || store == null || !store.isOpen()) {
			return null;
		}
		SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			// Only Integer entries whose key holds a '|' after its first character count as
			// counters; from_pos, or a key that starts with '|', stays in prefs.
			if (e.getKey().indexOf('|') > 0 && e.getValue() instanceof Integer) {
				store.addAction(e.getKey(), ((Integer) e.getValue()).intValue());
				editor.remove(e.getKey());
			}
		}
		// Removing each moved key, committed before the log is read, keeps the same count from
		// being added to the store a second time on the next call.
		editor.commit();
		Map<String, Integer> actions = store.getActions();
		// Also null when the prefs held no counters and the log was already empty.
		if (actions.isEmpty()) {
			return null;
		}
		try {
			JSONObject body = RecommendParams.buildCommonParams();
			// frompos is 0 when from_pos was never stored.
			body.put("frompos", prefs.getInt("from_pos", 0));
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Integer> e : actions.entrySet()) {
				list.put(new JSONObject().put("name", e.getKey()).put("count", e.getValue()));
			}
			body.put("actions", list);
			return RecommendHelper.gzipCompress(body.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			// A JSON or encoding failure yields null, the same as having nothing to send.
			return null;
		}
	}

	@Override
	protected Map parseContent(final String response) {
		Map result = new HashMap();
		result.put("tasktype", taskType);
		RecommendDatabase store = RecommendState.getInstance().getDatabase();
		if (store != null && store.isOpen()) {
			// Runs for any reply that reaches parseContent; the reply's content is not read.
			store.clearActionLog();
		}
		RecommendPrefs.touchUploadTime(context);
		setErrorCode(1, result);
		return result;
	}
}
