package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.core.net.DownloadCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one event (the Bundle's parameters: status=..., result=..., or name=value) to the
 * recommendation server at once.
 */
public class DataReportTask extends MapResponseTask {

	public DataReportTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 105;
		url = "https://r.recommend.example/api/report";
	}

	/**
	 * The body is ignored; any reply counts as success (errcode 1).
	 */
	@Override
	protected Map parseContent(final String response) {
		Map result = new HashMap();
		result.put("tasktype", taskType);
		setErrorCode(1, result);
		return result;
	}
}
