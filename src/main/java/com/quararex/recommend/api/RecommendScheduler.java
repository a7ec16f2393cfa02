/*
 * Starts and stops four repeating background jobs. start records the app and channel ids,
 * initialises stats and resumes RecommendManager. It then builds one PeriodicTask per job and
 * posts each on a shared handler. Each task re-posts itself, so the jobs repeat until stop removes
 * them. The task fields hold the instances from the latest start call, which stop relies on.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.core.StatManager;
import com.quararex.recommend.store.RecommendState;

public class RecommendScheduler {
	
	public static PeriodicTask updateTask = null;
	public static PeriodicTask syncTask = null;
	public static PeriodicTask refreshTask = null;
	public static PeriodicTask pollTask = null;

	private final static long updateIntervalMs = 86400000L;
	private final static long syncIntervalMs = 86400000L;
	private final static long refreshIntervalMs = 86400000L;
	/**
	 * Six hours, against one day for the other three jobs.
	 */
	private final static long pollIntervalMs = 21600000L;
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that first loads
	 * this class.
	 */
	static Handler handler = new RecommendHandler();
	
	public static boolean start(Context context, String appId,
			String channelId) {
		Log.d("Rmd2.0h", "recommend-----startService-----"); 
		if (appId == null || appId.trim().equalsIgnoreCase("")) {
			Log.d("Rmd2.0h", "AppId must be seted");
			return false;
		}
		RecommendState.getInstance().appId = appId;
		
		if (channelId == null || channelId.trim().equalsIgnoreCase("")) {
			Log.d("Rmd2.0h", "ChannelId must be seted");
			return false;
		}
		RecommendState.getInstance().channelId = channelId;
		
		StatManager.getInstance().init();
		RecommendManager.getInstance().resume(context);
		
		// message codes: 0 upload action log, 1 upload app info, 2 check notify, 3 request app list
		syncTask = new PeriodicTask(context, 0, syncIntervalMs);
		refreshTask = new PeriodicTask(context, 1, refreshIntervalMs);
		pollTask = new PeriodicTask(context, 2, pollIntervalMs);
		updateTask = new PeriodicTask(context, 3, updateIntervalMs);
		
		// Each first run comes one full interval after start, not at once.
		handler.postDelayed(syncTask, syncIntervalMs);
		handler.postDelayed(refreshTask, refreshIntervalMs);
		handler.postDelayed(pollTask, pollIntervalMs);
		handler.postDelayed(updateTask, updateIntervalMs);
		return true;
	}
	
	public static void stop() {
		Log.d("Rmd2.0h", "recommend-----stopService-----"); 
		handler.removeCallbacks(updateTask);
		handler.removeCallbacks(syncTask);
		handler.removeCallbacks(refreshTask);
		handler.removeCallbacks(pollTask);
	}

	
}
