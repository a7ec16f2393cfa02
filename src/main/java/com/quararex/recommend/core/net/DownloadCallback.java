package com.quararex.recommend.core.net;

import java.util.Map;

/**
 * Receives the result map of a finished task (keys tasktype, errcode, errmsg and the task's own
 * keys such as path or appkey) on the main thread.
 */
public interface DownloadCallback {
	/**
	 * The map is raw; read errcode as an Integer and the other values by key.
	 */
	public void onTaskResult(Map result);
}
