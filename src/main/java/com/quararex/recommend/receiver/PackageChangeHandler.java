package com.quararex.recommend.receiver;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

/**
 * Both events re-scan installed apps first, so the list and detail screens redraw from updated
 * state; either screen may be absent.
 */
public class PackageChangeHandler implements PackageChangeListener{

		// 应用安装
		@Override
		public void onPackageAdded()
		{
			// Must run before the refreshes so they see the new install state.
			RecommendManager.getInstance().checkInstalledApps();
			AppListActivity acti = AppListActivity.getInstance();
			if (acti != null)
			{
				acti.refreshList();
			}
			AppDetailActivity acti2 = AppDetailActivity.getInstance();
			if (acti2 != null)
			{
				acti2.refreshDownloadButton();
			}
		}

		// 应用卸载
		@Override
		public void onPackageRemoved()
		{
			RecommendManager.getInstance().checkInstalledApps();
			AppListActivity acti = AppListActivity.getInstance();
			if (acti != null)
			{
				acti.refreshList();
			}
			AppDetailActivity acti2 = AppDetailActivity.getInstance();
			if (acti2 != null)
			{
				acti2.refreshDownloadButton();
			}
		}
}
