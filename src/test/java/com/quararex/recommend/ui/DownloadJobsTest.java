/*
 * Tests the APK download started from the first app's detail screen, following it through the
 * progress notification, the download list row, the install prompt and the requests recorded for
 * this app id. Before each test, openDetail starts a fresh SDK and opens the detail through
 * AppDetailTest.openDetail. It waits for the description so the app is loaded before the download
 * button is tapped. Mid-download states are frozen with holdStore and ended with release in a
 * finally block, so a failing assert still lets the download go on. installPrompt drains the
 * application's started activities to find the installer Intent.
 */
package com.quararex.recommend.ui;

import static com.quararex.recommend.SdkTestSupport.finishTasks;
import static com.quararex.recommend.SdkTestSupport.received;
import static com.quararex.recommend.SdkTestSupport.uniqueAppId;
import static com.quararex.recommend.ui.ScreenSupport.startSdk;
import static com.quararex.recommend.ui.ScreenSupport.text;
import static com.quararex.recommend.ui.ScreenSupport.view;
import static com.quararex.recommend.ui.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendState;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Downloading an app's APK from its detail screen, watched in the notification and the download list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	@After
	public void letTasksFinish() throws Exception {
		finishTasks();
	}

	private Application app;
	private String appId;
	/**
	 * Kept alongside detail so a test can pause and resume the detail activity.
	 */
	private ActivityController<AppDetailActivity> detailScreen;
	private AppDetailActivity detail;
	private NotificationManager notifications;

	@Before
	public void openDetail() throws Exception {
		appId = uniqueAppId();
		app = startSdk(appId);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		detailScreen = AppDetailTest.openDetail(0);
		detail = detailScreen.get();
		assertTrue(waitFor(() -> text(detail, "appDescTextView").startsWith("Write, pin")));
	}

	private static DownloadItem item() {
		// Looks the download entry for app 1001 up in the SDK's singleton state at each call, so
		// every check sees the current status and sizes.
		return RecommendState.getInstance().notificationList.find("1001");
	}

	private static View row(DownloadActivity downloads) {
		ListView list = (ListView) view(downloads, "download_list");
		// A null convertView makes the adapter inflate a new first row on each call, so its texts
		// reflect the status at that moment.
		return list.getAdapter().getView(0, null, list);
	}

	/** Holds the store, which stops a running download after it learnt the file size, before its first byte. */
	private static SQLiteDatabase holdStore() {
		SQLiteDatabase db = RecommendState.getInstance().getDatabase().getWritableDatabase();
		// A write transaction on this handle makes other threads' writes to the database wait
		// until endTransaction.
		db.beginTransaction();
		return db;
	}

	private static void release(SQLiteDatabase db) {
		// Marking success before endTransaction commits anything written inside the hold rather
		// than rolling it back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private Intent installPrompt() throws Exception {
		// A one-element array lets the lambda store the Intent, since locals captured by a lambda
		// must be effectively final.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// Drains every activity started on the application since the last call, keeping the
			// last ACTION_VIEW Intent and skipping other actions.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (Intent.ACTION_VIEW.equals(next.getAction())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		// Null if no prompt arrived within waitFor's limit, so callers assert on the result.
		return found[0];
	}

	@Test
	public void downloadShowsProgressAndEndsWithTheInstallPrompt() throws Exception {
		view(detail, "downloadButton").performClick();
		// The toast is checked straight after the click, with no looper time, so it must be shown
		// synchronously by the tap.
		assertEquals("Quick Notes已经加入队列等待下载", ShadowToast.getTextOfLatestToast());

		SQLiteDatabase db = holdStore();
		try {
			// Status 0 with a known total size is the point the hold freezes the download at,
			// before any bytes are written, so the notification below must still read 0%.
			assertTrue(waitFor(() -> item().status == 0 && item().totalSize > 0));
			// The progress notification is looked up by the fixed id 19809; applying its
			// RemoteViews inflates a view whose texts can be read.
			View progress = shadowOf(notifications).getNotification(19809).contentView.apply(app, null);
			assertEquals("Quick Notes", text(progress, "rc_title"));
			assertEquals("0%", text(progress, "rc_progress_text"));
			DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			assertEquals("正在下载", text(row(downloads), "app_status"));
		} finally {
			// Released in finally even when an assert fails, since the held transaction would
			// otherwise keep the download from moving on.
			release(db);
		}

		Intent prompt = installPrompt();
		assertNotNull(prompt);
		assertEquals("application/vnd.android.package-archive", prompt.getType());
		File apk = new File(prompt.getData().getPath());
		// The saved file's length matching the learnt total size shows the whole APK was written.
		assertEquals(item().totalSize, apk.length());
		assertEquals(1, item().status);
		// The finished task must no longer be registered with the executor.
		assertNull(TaskExecutor.getInstance().findTask(item().taskId));
		assertEquals(1, received("download", appId).length());
		assertTrue(received("download", appId).getJSONObject(0).getBoolean("tls")); // the APK came over https
		// Once finished, the notification is found under the item's task id rather than 19809, and
		// its content intent opens the installer.
		Notification done = shadowOf(notifications).getNotification(item().taskId);
		assertEquals(Intent.ACTION_VIEW, shadowOf(done.contentIntent).getSavedIntent().getAction());
		detailScreen.pause().resume(); // back from the installer
		// The label is checked only after pause and resume, so it is expected to be refreshed on
		// resume.
		assertEquals("安装", text(detail, "downloadButton"));
	}

	@Test
	public void downloadCanBePausedAndResumedFromTheDownloadList() throws Exception {
		view(detail, "downloadButton").performClick();
		DownloadActivity downloads;
		SQLiteDatabase db = holdStore();
		try {
			assertTrue(waitFor(() -> item().status == 0 && item().totalSize > 0));
			downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			ListView list = (ListView) view(downloads, "download_list");
			// The running row is tapped while the hold is active, so the tap reaches a download
			// still in progress; after release it settles at status 4.
			list.performItemClick(null, 0, 0);
		} finally {
			release(db);
		}
		assertTrue(waitFor(() -> item().status == 4));
		assertEquals("已暂停", text(row(downloads), "app_status"));
		View progress = shadowOf(notifications).getNotification(19809).contentView.apply(app, null);
		assertEquals("已被手工暂停", text(progress, "rc_progress_hint_text"));

		((ListView) view(downloads, "download_list")).performItemClick(null, 0, 0);
		assertNotNull(installPrompt());
		assertEquals(1, item().status);
		assertEquals("下载完成", text(row(downloads), "app_status"));
		// Two download requests: the one interrupted by the pause and the resumed one.
		assertEquals(2, received("download", appId).length());
	}

	@Test
	public void wifiOnlyDownloadWaitsForWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data is made the active network before the WiFi-only setting is switched on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		DownloadActivity settings = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// Tapping the WiFi icon switches the WiFi-only setting on, as the toast text confirms.
		view(settings, "image_wifi_status").performClick();
		assertEquals("仅使用WiFi的时候下载", ShadowToast.getTextOfLatestToast());
		view(settings, "back").performClick();

		view(detail, "downloadButton").performClick();
		assertEquals("Quick Notes在WiFi联网后将自动下载", ShadowToast.getTextOfLatestToast());
		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// Five seconds of looper time, a real pause for background threads, then another idle give
		// the download loop several turns. The item must still be waiting (status 3), with no
		// download request sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, item().status);
		assertEquals("等待WIFI下载", text(row(downloads), "app_status"));
		assertEquals(0, received("download", appId).length());

		// The active network becomes WiFi and the state-change broadcast is sent. Two minutes of
		// looper time follow, after which the waiting item must finish with a single request.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(waitFor(() -> item().status == 1));
		assertEquals(1, received("download", appId).length());
	}
}
