/*
 * Queues app downloads on the shared notification list and starts the next waiting one. addTask
 * and enqueue create or reuse the item for an app and set it to status 5 (queued), or to 3 when a
 * wifi-only item is created off wifi. addTask also refuses items that are already running or
 * queued. updateState puts a given item on the list as queued. resumePending starts the list's
 * next item through DownloadStarter unless that item is waiting for wifi. The single instance is
 * created on first use.
 */
package com.quararex.recommend.task;

import com.quararex.recommend.DownloadNotifier;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.download.DownloadStarter;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.download.StoragePaths;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;

import java.lang.ref.WeakReference;

public class DownloadManager {

	private static DownloadManager instance = null;

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	private DownloadManager() {

	}

	// Returns -1 for no app, -2 if already started or queued, -3 if it has to wait
	// for the preferred network, 1 if a new item was parked until then, else 0.
	public int addTask(final AppInfo appInfo, final DownloadCallback callback) {
		if (appInfo == null) {
			return -1;
		}
		RecommendDatabase database = RecommendState.getInstance().getDatabase();
		DownloadList list = RecommendState.getInstance().notificationList;
		DownloadItem item = list.find(appInfo.appId);
		if (item != null) {

			if (item.status == 0 || item.status == 5) {
				return -2;
			}
			else if (((item.status == 3) || (item.status == 4) || (item.status == 2))
					&& (!NetworkUtil.isWifi()) && (RecommendPrefs.isWifiDownloadOnly())) {
				return -3;
			}
			// Any other existing status, e.g. 1 or 7, is requeued as 5 and saved.
			item.status = 5;
			if (database != null) {
				database.saveDownload(item);
			}
		} else {
			String url = RecommendParams.buildAppUrl(appInfo);
			item = new DownloadItem();
			item.appId = appInfo.appId;
			item.status = 5;
			item.appName = appInfo.appName;
			item.addTime = System.currentTimeMillis();
			item.appUrl = url;
			item.packageName = appInfo.packageName;
			item.versionCode = appInfo.versionCode;
			// Captures the wifi-only preference at the moment the item is created.
			item.wifiPending = RecommendPrefs.isWifiDownloadOnly();
			// Held weakly, so the queue does not keep the callback alive; resumePending passes
			// whatever get() returns, which may be null.
			item.callbackRef = new WeakReference<DownloadCallback>(callback);
			RecommendState.getInstance().getContext();
			item.savePath = StoragePaths.getDefaultSavePath();
			// The item is added and saved as 5 before the wifi check, so the stored row stays 5
			// even when the in-memory status becomes 3.
			list.add(item);
			if (database != null) {
				database.saveDownload(item);
			}

			if (item.wifiPending && !NetworkUtil.isWifi()) {
				item.status = 3;
				DownloadNotifier.getInstance().showNotification(item);
				return 1;
			}
			DownloadNotifier.getInstance().showNotification(item);
		}
		return 0;
	}

	/**
	 * Same creation path as addTask, but an existing item is always set to 5 and is not saved
	 * again; nothing is refused and nothing is returned.
	 */
	public void enqueue(final AppInfo appInfo, final DownloadCallback callback) {
		if (appInfo == null) {
			return;
		}
		RecommendDatabase database = RecommendState.getInstance().getDatabase();
		DownloadList list = RecommendState.getInstance().notificationList;
		DownloadItem item = list.find(appInfo.appId);
		if (item != null) {
			item.status = 5;
		} else {
			String url = RecommendParams.buildAppUrl(appInfo);
			item = new DownloadItem();
			item.appId = appInfo.appId;
			item.status = 5;
			item.appName = appInfo.appName;
			item.addTime = System.currentTimeMillis();
			item.appUrl = url;
			item.packageName = appInfo.packageName;
			item.versionCode = appInfo.versionCode;
			item.wifiPending = RecommendPrefs.isWifiDownloadOnly();
			item.callbackRef = new WeakReference<DownloadCallback>(callback);
			RecommendState.getInstance().getContext();
			item.savePath = StoragePaths.getDefaultSavePath();
			list.add(item);
			if (database != null) {
				database.saveDownload(item);
			}

			if (item.wifiPending && !NetworkUtil.isWifi()) {
				item.status = 3;
				DownloadNotifier.getInstance().showNotification(item);
			} else {
				DownloadNotifier.getInstance().showNotification(item);
			}

		}
	}

	/**
	 * Adds the given item when no item with its id is listed; the listed item then ends up as 5
	 * either way, and only a null argument gives -1.
	 */
	public int updateState(final DownloadItem downloadItem) {
		if (downloadItem == null) {
			return -1;
		}
		DownloadList list = RecommendState.getInstance().notificationList;
		DownloadItem item = list.find(downloadItem.appId);
		if ((item == null) || (item.status == 0)) {
			if (item == null) {
				item = downloadItem;
				list.add(item);
			}
			item.status = 5;
		} else {
			item.status = 5;
		}
		return 0;
	}

	public void resumePending() {
		DownloadList list = RecommendState.getInstance().notificationList;
		if (list.size() != 0) {
			// Only the item the list returns as next is considered; if that one waits for wifi
			// (3), nothing starts.
			DownloadItem downloadItem = list.getNext();
			if (downloadItem != null) {
				if (downloadItem.status == 3) {
					return;
				}
				if (downloadItem.callbackRef != null) {
					DownloadStarter.startDownload(downloadItem, downloadItem.callbackRef.get(),
							downloadItem.networkChanged, downloadItem.retryAfterFailure);
				} else {
					DownloadStarter.startDownload(downloadItem, null, downloadItem.networkChanged,
							downloadItem.retryAfterFailure);
				}
				// The status is set to 0 after startDownload is called.
				downloadItem.status = 0;
			}
		}
	}
}
