/*
 * Refresh callback that calls forceRequestAppList with the application context and the owning list
 * activity each time the list is refreshed.
 */
package com.quararex.recommend.ui;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.listview.OnRefreshListener;

/**
 * 列表刷新回调
 */
class ListRefreshListener implements OnRefreshListener {
	final AppListActivity activity;
	
	ListRefreshListener(AppListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		RecommendManager.forceRequestAppList(
				activity.getApplicationContext(), activity);
	}
}
