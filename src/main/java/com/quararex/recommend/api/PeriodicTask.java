/*
 * Runnable that, on each run, sends RecommendScheduler.handler a message holding its task id and
 * context, then reposts itself periodMs later, repeating until removed.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Message;

public class PeriodicTask implements Runnable {
	protected Context context;
	protected int taskId;
	protected long periodMs;
	
	public PeriodicTask(Context context, int taskId, long periodMs) {
		this.context = context;
		this.taskId = taskId;
		this.periodMs = periodMs;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		msg.what = taskId;
		msg.obj = context;
		RecommendScheduler.handler.sendMessage(msg);
		RecommendScheduler.handler.postDelayed(this, periodMs);
	}
}
