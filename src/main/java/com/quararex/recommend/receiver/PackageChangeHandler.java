/*
 * Responds to package install and removal events the same way: it re-runs RecommendManager's
 * installed-app check, then refreshes whichever pages are alive, the list in AppListActivity and
 * the download button in AppDetailActivity.
 */
package com.quararex.recommend.receiver;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

public class PackageChangeHandler implements PackageChangeListener{

		// 应用安装
		@Override
		public void onPackageAdded()
		{
			RecommendManager.getInstance().checkInstalledApps();
			AppListActivity listActivity = AppListActivity.getInstance();
			// Each getInstance returns null when that page is not alive, so either refresh may be
			// skipped.
			if (listActivity != null)
			{
				listActivity.refreshList();
			}
			AppDetailActivity detailActivity = AppDetailActivity.getInstance();
			if (detailActivity != null)
			{
				detailActivity.refreshDownloadButton();
			}
		}

		// 应用卸载
		@Override
		public void onPackageRemoved()
		{
			RecommendManager.getInstance().checkInstalledApps();
			AppListActivity listActivity = AppListActivity.getInstance();
			if (listActivity != null)
			{
				listActivity.refreshList();
			}
			AppDetailActivity detailActivity = AppDetailActivity.getInstance();
			if (detailActivity != null)
			{
				detailActivity.refreshDownloadButton();
			}
		}
}
