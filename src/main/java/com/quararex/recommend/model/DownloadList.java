/*
 * Holds the download items in insertion order behind the object's own lock. It answers lookups by
 * app id, package or save path, and counts or picks items by status code. Every lookup returns the
 * first match, since add does not reject duplicates.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;

/**
 * The downloads, in the order they were added; shared between the UI thread and the download
 * threads, so every method locks the list.
 */
public class DownloadList {
	private final ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();

	public synchronized int size() {
		return list.size();
	}

	public synchronized DownloadItem get(int index) {
		return list.get(index);
	}

	public synchronized void add(DownloadItem item) {
		list.add(item);
	}

	/**
	 * find runs under the same reentrant lock, so lookup and removal happen as one step; null when
	 * nothing matched.
	 */
	public synchronized DownloadItem remove(String appId) {
		DownloadItem item = find(appId);
		if (item != null) {
			list.remove(item);
		}
		return item;
	}

	public synchronized DownloadItem find(String appId) {
		if (appId == null) {
			return null;
		}
		for (DownloadItem item : list) {
			if (appId.equals(item.appId)) {
				return item;
			}
		}
		return null;
	}

	public synchronized DownloadItem findByPackage(String packageName) {
		if (packageName == null) {
			return null;
		}
		for (DownloadItem item : list) {
			if (packageName.equals(item.packageName)) {
				return item;
			}
		}
		return null;
	}

	public synchronized DownloadItem findByPath(String path) {
		if (path == null) {
			return null;
		}
		for (DownloadItem item : list) {
			if (path.equals(item.savePath)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Unsynchronized itself; it is only called from the synchronized getters, which already hold
	 * the lock.
	 */
	private int count(int status) {
		int n = 0;
		for (DownloadItem item : list) {
			if (item.status == status) {
				n++;
			}
		}
		return n;
	}

	public synchronized int getFailedCount() {
		return count(2);
	}

	public synchronized int getWifiWaitingCount() {
		return count(3);
	}

	public synchronized int getRunningCount() {
		return count(0);
	}

	public synchronized int getWaitingCount() {
		return count(5);
	}

	private DownloadItem first(int status) {
		for (DownloadItem item : list) {
			if (item.status == status) {
				return item;
			}
		}
		return null;
	}

	public synchronized DownloadItem getRunningItem() {
		return first(0);
	}

	/** The first queued item. */
	public synchronized DownloadItem getNext() {
		// Status 5 scanned in insertion order, so the earliest added queued download comes first.
		return first(5);
	}
}
