/*
 * Binds an AppInfoList to list rows. getView inflates the row layout only when no recycled view is
 * given. It looks up each layout, view and drawable id by its resource name through
 * RecommendHelper and fills the row from the AppInfo at that position. The download button is
 * handed to RecommendHelper.bindButton together with the callback given at construction.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.StoragePaths;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.ImageLoader;

/**
 * 推荐列表的适配器：每行显示图标、名称、作者、简介、新应用标记和下载/更新/安装按钮。
 */
public class AppListAdapter extends BaseAdapter {
	private final Activity			activity;
	private final DownloadCallback	callback;
	/**
	 * Null until setAppList is called; while it is null the list has no rows.
	 */
	private AppInfoList				appList	= null;

	public AppListAdapter(Activity activity, DownloadCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Shows the given list at once (the screen refreshes through this alone). */
	public void setAppList(AppInfoList appList) {
		this.appList = appList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return appList == null ? 0 : appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList == null ? null : appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not stay with an app when a new list is set.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(
					RecommendHelper.getLayoutId(activity, "sdw_recommend_soft_item"), parent, false);
		}
		AppInfo info = (AppInfo) getItem(position);
		if (info == null) {
			return view;
		}
		ImageView icon = (ImageView) view.findViewById(RecommendHelper.getViewId(activity, "app_icon"));
		// Reset to the default icon first because a recycled row may still show an earlier app's
		// image. The remote icon is loaded only for a non-empty iconPath, from RES_URL plus that
		// path, with the image cache directory.
		icon.setImageResource(RecommendHelper.getDrawableId(activity, "sdw_default_icon"));
		if (info.iconPath != null && info.iconPath.length() > 0) {
			ImageLoader.display(activity.getApplicationContext(), icon,
					AppInfo.RES_URL + info.iconPath, StoragePaths.getImageCachePath());
		}
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_name"))).setText(info.appName);
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_author"))).setText(info.author);
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_desc"))).setText(info.description);
		// Set in both directions so a recycled row does not keep the badge of an earlier app.
		view.findViewById(RecommendHelper.getViewId(activity, "app_new")).setVisibility(
				info.isNew ? View.VISIBLE : View.GONE);
		Button button = (Button) view.findViewById(RecommendHelper.getViewId(activity, "app_download"));
		// Rebound for every row so a recycled button shows this app's state rather than the one it
		// showed before.
		RecommendHelper.bindButton(activity, callback, button, info, true);
		return view;
	}
}
