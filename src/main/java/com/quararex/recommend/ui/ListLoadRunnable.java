/*
 * Runnable for the app list screen that runs four RecommendManager calls in a fixed order with the
 * context held by RecommendState, ending with the app name list request.
 */
package com.quararex.recommend.ui;

import android.content.Context;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.store.RecommendState;

class ListLoadRunnable implements Runnable {
	final AppListActivity activity;

	ListLoadRunnable(AppListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Context context = RecommendState.getInstance().getContext();
		// 先上传记录信息到服务器
		RecommendManager.uploadActionLog(context, activity);
		// 再上传app的相关信息
		RecommendManager.uploadAppInfo(context, activity);
		// 检验更新通知是否要关闭
		RecommendManager.checkNotify(context, activity);
		// 请求AppName数据
		RecommendManager.requestAppNameList(context, activity);
	}
}
