/*
 * Handler that receives the messages posted by PeriodicTask and maps each message code to one
 * RecommendManager call, passing the message's context.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.RecommendManager;

final class RecommendHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		Context ctx = (Context) msg.obj;
		// Messages without a context are dropped before the switch; unknown codes do nothing.
		if (ctx == null) {
			return;
		}
		switch (msg.what) {
		case 0:
			RecommendManager.uploadActionLog(ctx, null);
			break;
		case 1:
			RecommendManager.uploadAppInfo(ctx, null);
			break;
		case 2:
			RecommendManager.checkNotify(ctx, null);
			break;
		case 3:
			RecommendManager.requestAppList(ctx, null);
			break;
		}
		super.handleMessage(msg);
	}
}
