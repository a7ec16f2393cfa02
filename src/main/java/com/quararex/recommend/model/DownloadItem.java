package com.quararex.recommend.model;

import com.quararex.recommend.core.net.DownloadCallback;

import java.lang.ref.WeakReference;

/**
 * One APK download. status: 0 downloading, 1 done, 2 failed, 3 waiting for WiFi, 4 paused,
 * 5 queued, 6 cancelling, 7 deleted. taskId is the executor's id of its task and also the id of its
 * "download complete" notification.
 */
public class DownloadItem {
	public String appId;
	public String appName;
	public String appUrl;
	public String packageName;
	public int versionCode;
	/**
	 * Volatile because download threads change it while the UI thread reads it.
	 */
	public volatile int status;
	/** The directory to save in, then the full path of the .apk once known. */
	public String savePath;
	public long totalSize;
	public long downloadedSize;
	public long addTime;
	public boolean wifiPending;
	public int taskId;
	/**
	 * Held weakly, so a closed screen's callback can be collected while its download goes on.
	 */
	public WeakReference<DownloadCallback> callbackRef;
	/** Resume the existing task (after a network change or a retry). */
	public boolean networkChanged;
	/** Set on a retry after a failure (DownloadCheckTask), cleared on a Wi-Fi resume; when set,
	 * DownloadManager has DownloadStarter run the download silently. */
	public boolean retryAfterFailure;
	public boolean cancelled;
	public boolean paused;
	public boolean silentResume;
	public boolean showStatus;
	public boolean fromHtml;

	public String getTitle() {
		return appName == null ? "" : appName;
	}

	/** Percent done, 0 to 100. */
	public int getProgress() {
		if (totalSize <= 0) {
			return 0;
		}
		// Multiplied before dividing in long: 5 MB of 10 MB gives 50, not 0. A download that runs
		// past its total is capped at 100.
		int p = (int) (downloadedSize * 100 / totalSize);
		return p > 100 ? 100 : p;
	}
}
