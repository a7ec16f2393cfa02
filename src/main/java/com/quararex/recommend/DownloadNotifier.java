/*
 * Builds and posts the download notifications for RecommendState's shared download list: one
 * progress notification under id 19809, plus one per finished download. The singleton reads the
 * application context once, when the class is initialised. If that context is null, the show and
 * update methods return at once and the cancel methods do nothing. The show and update methods
 * create the shared Notification lazily through initNotification. They then fill it either with
 * the custom RemoteViews layout (updateNotificationText) or with standard title and text
 * (updateNotificationInfo), depending on how many items the list reports as waiting or running.
 */
package com.quararex.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.util.StringUtils;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.ui.DownloadActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier {
	/**
	 * Created eagerly at class load, so RecommendState's appContext must already be set by then.
	 */
	static private DownloadNotifier instance = new DownloadNotifier();
	
	protected NotificationManager	notificationManager	= null;
	protected Map							notificationIds				= new HashMap();

	/**
	 * Shared PendingIntent that opens DownloadActivity; it is reused as the click action whenever
	 * the standard title-and-text content is set.
	 */
	protected PendingIntent			contentIntent				= null;
	protected Notification			notification				= null;
	protected Context				context						= null;

	/** Create a new notification instance */
	private DownloadNotifier() {

		context = RecommendState.getInstance().appContext;

		if (context != null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public static DownloadNotifier getInstance() {
		return instance;
	}

	/**
	 * Remove a notification with the download list.
	 */
	public void cancelNotification(int id) {
		if (notificationManager != null) {
			notificationManager.cancel(id);
			notificationIds.remove(id);
		}
	}

	public void cancelDownloadNotification() {

		if (notificationManager != null) {
			// 19809 is the id shared by every start and progress notification posted below.
			notificationManager.cancel(19809);
		}
	}

	private void updateNotificationText(DownloadItem item, String tickerText) {
		if (context == null || item == null)
			return;

		// Each call installs a fresh RemoteViews, so nothing set on an earlier view carries over.
		// The notification must already exist, and every caller ensures this by calling
		// initNotification first.
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				RecommendHelper.getLayoutId(context,
						"sdw_recommend_notification"));

		notification.contentView = contentView;

		if (context == null || item == null)
			return;

		String title = item.getTitle();

		int progress = item.getProgress();

		notification.contentView
				.setTextViewText(RecommendHelper.getViewId(context,
						"rc_progress_text"), progress + "%");
		notification.contentView.setTextViewText(RecommendHelper.getViewId(
				context, "rc_title"), title);
		notification.contentView.setProgressBar(RecommendHelper.getViewId(
				context, "rc_progress_bar"), 100, progress,
				false);
		notification.contentView
				.setTextViewText(RecommendHelper.getViewId(context,
						"rc_progress_text"), progress + "%");

		// Hint text by status: 2 shows failed, 4 paused by hand, 3 waiting for Wi-Fi, and 0 clears
		// it; any other status keeps whatever the layout supplies.
		if (context != null && item != null) {
			if (item.status == 2) {
				notification.contentView.setTextViewText(RecommendHelper
						.getViewId(context,
								"rc_progress_hint_text"),
						"下载失败");
			} else if (item.status == 4) {
				notification.contentView.setTextViewText(RecommendHelper
						.getViewId(context,
								"rc_progress_hint_text"),
						"已被手工暂停");
			} else if (item.status == 3) {
				notification.contentView.setTextViewText(RecommendHelper
						.getViewId(context,
								"rc_progress_hint_text"),
						"等待WIFI下载");
			} else if (item.status == 0) {
				notification.contentView.setTextViewText(RecommendHelper
						.getViewId(context,
								"rc_progress_hint_text"), "");
			}
		}

		// An empty ticker leaves the previous ticker text in place.
		if (!StringUtils.isEmpty(tickerText)) {
			notification.tickerText = tickerText;
		}

	}

	/**
	 * Replaces the content with the platform's standard title and text. The title gets a status
	 * suffix (5 start, 4 cancelled by hand, 3 waiting for Wi-Fi, 2 failed). The body reports the
	 * other tasks, e.g. downloading 3 gives "other 3 tasks waiting, tap to view".
	 */
	private void updateNotificationInfo(DownloadItem item, int downloading) {
		if (context == null || item == null)
			return;

		String title = item.getTitle();

		if (item.status == 5) {
			title += " 开始下载";
		} else if (item.status == 4) {
			title += " 已被手工取消";
		} else if (item.status == 3) {
			title += " 等待WIFI下载";

		} else if (item.status == 2) {
			title += " 下载失败";
		}

		notification.setLatestEventInfo(context, title, "其他" + downloading
				+ "个任务等待下载中，点击查看", contentIntent);
	}

	private void initNotification() {
		notification = new Notification();

		notification.icon = android.R.drawable.stat_sys_download_done;
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				RecommendHelper.getLayoutId(context,
						"sdw_recommend_notification"));
		notification.contentView = contentView;

		Intent intent = new Intent(context, DownloadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 19809 with FLAG_UPDATE_CURRENT keeps one matching PendingIntent and updates
		// it rather than adding another.
		contentIntent = PendingIntent.getActivity(context,
				19809, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;

	}

	public void showNotification(DownloadItem item) {
		if (context == null)
			return;

		if (notification == null) {
			initNotification();
		}

		// items waiting for WIFI get no notification
		if (item.status != 3) {
			DownloadList notificationList = RecommendState.getInstance().notificationList;

			// With nothing running, the passed item is drawn in the custom layout with a start
			// ticker; otherwise the running item is shown with the waiting count.
			if (notificationList.getRunningCount() == 0) {
				updateNotificationText(item, "开始下载" + item.getTitle());
			} else {

				updateNotificationInfo(notificationList.getRunningItem(),
						notificationList.getWaitingCount());
			}
			notificationManager.notify(
					19809, notification);
		}
	}

	public void showStartNotification(DownloadItem aDownloadItem) {
		if (context == null)
			return;

		if (notification == null) {
			initNotification();
		}

		DownloadList notificationList = RecommendState.getInstance().notificationList;

		int downloading = notificationList.getWaitingCount();

		if (downloading > 0) {
			notification.tickerText = "开始下载" + aDownloadItem.getTitle();

			notification.setLatestEventInfo(context,
					aDownloadItem.getTitle() + "开始下载", "其他" + downloading
							+ "个任务等待下载中，点击查看", contentIntent);

		} else {
			updateNotificationText(aDownloadItem, "开始下载" + aDownloadItem.getTitle());
		}

		// Cancelling before notifying reposts the shared notification as a new one instead of
		// updating it in place.
		notificationManager.cancel(19809);
		notificationManager.notify(19809,
				notification);
	}

	public void updateProgress(DownloadItem aDownloadItem) {

		if (aDownloadItem == null || context == null
				|| aDownloadItem.status == 7) {
			return;
		}

		if (notification == null) {
			initNotification();
		}

		DownloadList notificationList = RecommendState.getInstance().notificationList;

		int downloading = notificationList.getWaitingCount();

		// When others wait, the title carries the item's percentage, e.g. "name downloading 42%".
		// Otherwise the custom layout shows the list's running item, not the one passed in.
		if (downloading > 0) {
			int progress = aDownloadItem.getProgress();

			notification.setLatestEventInfo(context,
					aDownloadItem.getTitle() + "正在下载 " + progress + "%", "其他" + downloading
							+ "个任务等待下载中，点击查看", contentIntent);
		} else {
			updateNotificationText(notificationList.getRunningItem(), "");
		}
		notificationManager.notify(19809,
				notification);
	}

	public void updateOnStateChange(DownloadItem aDownloadItem) {

		if (aDownloadItem == null || context == null
				|| aDownloadItem.status == 7) {
			return;
		}

		if (notification == null) {
			initNotification();
		}

		DownloadList notificationList = RecommendState.getInstance().notificationList;

		int downloading = notificationList.getWaitingCount();

		if (downloading == 0) {
			updateNotificationText(aDownloadItem, "");
		} else {

			// an item waiting for WIFI does not count as another task
			if (aDownloadItem.status == 3) {
				// Example: with a waiting count of 1 and an item that waits for Wi-Fi, the count
				// drops to 0 and the custom layout is shown; with 3 waiting, the info line reports
				// 2 others.
				if (--downloading == 0) {
					updateNotificationText(aDownloadItem, "");
					notificationManager.notify(
							19809,
							notification);
					return;
				}
			}
			updateNotificationInfo(aDownloadItem, downloading);

		}
		notificationManager.notify(19809,
				notification);
	}

	public void showCompleteNotification(DownloadItem aDownloadItem) {

		if (aDownloadItem == null || context == null
				|| aDownloadItem.status == 7) {
			return;
		}

		Notification completeNotification = new Notification();
		completeNotification.icon = android.R.drawable.stat_sys_download_done;
		completeNotification.defaults = Notification.DEFAULT_SOUND;
		completeNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// Tapping opens the saved file as the APK MIME type through ACTION_VIEW, using request
		// code 0 and no flags.
		Uri uri = Uri.fromFile(new File(aDownloadItem.savePath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		// With an empty title no content is set, yet the notification is still posted.
		if (!StringUtils.isEmpty(aDownloadItem.getTitle())) {
			completeNotification.setLatestEventInfo(context, aDownloadItem.getTitle(),
					"下载完成，点击安装", pendingIntent);
		}
		// Keyed by the download's taskId so each completed download keeps its own notification
		// beside the shared 19809 one.
		notificationManager.notify(aDownloadItem.taskId, completeNotification);

		DownloadList notificationList = RecommendState.getInstance().notificationList;

		// The shared progress notification is removed only when nothing is waiting or running.
		if (notificationList.getWaitingCount() == 0
				&& notificationList.getRunningCount() == 0) {
			cancelDownloadNotification();
		} else {
			Log.d("Rmd2.0h", "not to cancel notify");
		}

	}
}
