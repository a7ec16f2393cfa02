package com.quararex.recommend.model;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.download.StoragePaths;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.util.HashUtils;
import com.quararex.recommend.util.ImageLoader;

import java.io.File;

/**
 * One recommended app as the server lists it, with its install status on this device
 * (0 downloaded update, 1 downloaded not installed, 2 update available, 3 not installed,
 * 4 installed). Ordered by the server's sort number.
 */
public class AppInfo implements Comparable<AppInfo> {
	/** Host the icon paths are relative to. */
	public static final String RES_URL = "https://res.appstore.example";

	public String appId;
	public String appName;
	public String description;
	public String author;
	public int sortNo;
	public String packageName;
	public int versionCode;
	public String versionName;
	public String iconPath;
	public String downloadPath;
	public String picturePath;
	public int downloadCount;
	public String size;
	public String language;
	public long createTime;
	/**
	 * A new instance counts as not installed until updateStatus runs.
	 */
	public int status = 3;
	public boolean hasUpdate;
	public boolean isNew;
	public boolean visible = true;
	public boolean isListItem;
	public Bitmap icon;

	/** Recomputes status from the installed packages and the download list. */
	public void updateStatus(Context context) {
		status = RecommendManager.getInstallStatus(context, packageName, versionCode);
		// An update is either still to download (2) or downloaded and waiting to be installed (0).
		hasUpdate = status == 2 || status == 0;
	}

	/** Loads the icon from the image cache, fetching it from the resource host when missing. */
	public void cacheIcon(Context context) {
		// The icon is loaded at most once per instance; without an icon path there is nothing to
		// load.
		if (icon != null || iconPath == null || iconPath.length() == 0) {
			return;
		}
		String url = RES_URL + iconPath;
		String dir = StoragePaths.getImageCachePath();
		// The file is named after a hash of the full URL, so the same URL always maps to the same
		// cache file.
		File file = new File(dir, HashUtils.hash(url) + ".png");
		if (file.exists()) {
			icon = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else {
			// The cache directory may not exist yet.
			new File(dir).mkdirs();
			icon = ImageLoader.downloadToFile(url, dir, file.getName());
		}
	}

	/** Removes the "download complete" notification of this app's download. */
	public void cancelNotification(Context context) {
		DownloadItem item = RecommendState.getInstance().findNotification(appId);
		if (item != null && context != null) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				// The download's taskId is also its notification's id.
				nm.cancel(item.taskId);
			}
		}
	}

	@Override
	public int compareTo(AppInfo other) {
		// Comparing instead of subtracting keeps extreme sort numbers from overflowing into the
		// wrong order.
		return sortNo < other.sortNo ? -1 : (sortNo == other.sortNo ? 0 : 1);
	}

	@Override
	public String toString() {
		return appName;
	}
}
