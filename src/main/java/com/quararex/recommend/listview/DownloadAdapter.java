/*
 * Feeds a ListView with the rows of a DownloadList. The list is handed in through setDownloadList
 * and read by position. Each row is filled from one DownloadItem, plus the matching AppInfo from
 * RecommendState for its icon. Layout and view ids are resolved by name through RecommendHelper at
 * run time, so the row layout must define every id getView looks up. Sizes and status codes become
 * text through the two static helpers.
 */
package com.quararex.recommend.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.StoragePaths;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.DateFormatter;
import com.quararex.recommend.util.ImageLoader;

/**
 * The download list's adapter: each row shows the name, status, downloaded/total size, progress
 * and the time it was added.
 * The row id is the row's position, which DownloadActivity's context menu relies on.
 */
public class DownloadAdapter extends BaseAdapter {
	private final DownloadActivity	activity;
	/**
	 * Null until setDownloadList is called; every read below treats null as an empty list.
	 */
	private DownloadList			downloadList	= null;

	public DownloadAdapter(DownloadActivity activity) {
		this.activity = activity;
	}

	public void setDownloadList(DownloadList downloadList) {
		// Only swaps the reference, so the caller has to call notifyDataSetChanged for the list to
		// redraw.
		this.downloadList = downloadList;
	}

	@Override
	public int getCount() {
		return downloadList == null ? 0 : downloadList.size();
	}

	@Override
	public Object getItem(int position) {
		return getDownloadItem(position);
	}

	public DownloadItem getDownloadItem(int position) {
		// A missing list or an out-of-range position gives null instead of throwing, and getView
		// then returns the row unfilled.
		if (downloadList == null || position < 0 || position >= downloadList.size()) {
			return null;
		}
		return downloadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(
					RecommendHelper.getLayoutId(activity, "sdw_recommend_download_item"), parent, false);
		}
		DownloadItem item = getDownloadItem(position);
		if (item == null) {
			return view;
		}
		ImageView icon = (ImageView) view.findViewById(RecommendHelper.getViewId(activity, "app_icon"));
		// Resetting to the default icon first keeps a recycled row from showing the previous
		// item's icon when this app has no AppInfo or no icon path.
		icon.setImageResource(RecommendHelper.getDrawableId(activity, "sdw_default_icon"));
		AppInfo app = RecommendState.getInstance().findApp(item.appId);
		if (app != null && app.iconPath != null && app.iconPath.length() > 0) {
			ImageLoader.display(activity.getApplicationContext(), icon,
					AppInfo.RES_URL + app.iconPath, StoragePaths.getImageCachePath());
		}
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_name"))).setText(item.getTitle());
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_status"))).setText(statusText(item.status));
		// Percent from getProgress, 0 when the total size is unknown; for example, 512 of 2048
		// bytes gives 25.
		int progress = item.getProgress();
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_download_process"))).setText(
				sizeText(item.downloadedSize) + "/" + sizeText(item.totalSize));
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_download_percent"))).setText(progress + "%");
		((ProgressBar) view.findViewById(RecommendHelper.getViewId(activity, "app_processbar"))).setProgress(progress);
		// A finished download shows no progress, only when it was added.
		int progressVisibility = item.status == 1 ? View.GONE : View.VISIBLE;
		view.findViewById(RecommendHelper.getViewId(activity, "layout_process")).setVisibility(progressVisibility);
		view.findViewById(RecommendHelper.getViewId(activity, "layout_process_bar")).setVisibility(progressVisibility);
		((TextView) view.findViewById(RecommendHelper.getViewId(activity, "app_download_time"))).setText(
				DateFormatter.format(item.addTime, "yyyy-MM-dd HH:mm"));
		return view;
	}

	/**
	 * Text for DownloadItem's status codes 0 to 6; 7 (deleted) and any other value give an empty
	 * string.
	 */
	static String statusText(int status) {
		switch (status) {
		case 0:
			return "正在下载";
		case 1:
			return "下载完成";
		case 2:
			return "下载失败";
		case 3:
			return "等待WIFI下载";
		case 4:
			return "已暂停";
		case 5:
			return "等待下载";
		case 6:
			return "正在取消";
		default:
			return "";
		}
	}

	static String sizeText(long bytes) {
		// From 1 MiB up it shows one decimal in M, so 1572864 gives 1.5M. Below that it shows
		// whole KiB by integer division, so 1500 gives 1K and anything under 1024 gives 0K.
		if (bytes >= 1024 * 1024) {
			return String.format("%.1fM", bytes / (1024f * 1024f));
		}
		return (bytes / 1024) + "K";
	}
}
