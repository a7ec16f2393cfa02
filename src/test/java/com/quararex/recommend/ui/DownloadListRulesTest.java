/*
 * Tests the actions on a download list row: a plain tap, long-press menu entries, cancelling a
 * queued item, and the confirmation shown when a WiFi-only item is started over mobile data. Each
 * test opens the first app's detail, taps its download button and then opens the download list.
 * The list helper fails early unless the list layout is showing. menu() calls
 * onContextItemSelected directly with a menu item whose info points at the first row, standing in
 * for a real long press.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** Rules of the download list: its context menu and the "not on WiFi" confirmation. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListRulesTest {
	@After
	public void letTasksFinish() throws Exception {
		finishTasks();
	}

	private Application app;
	private String appId;
	private AppDetailActivity detail;
	private DownloadActivity downloads;
	private ListView list;

	@Before
	public void openScreens() throws Exception {
		appId = uniqueAppId();
		app = startSdk(appId);
		detail = AppDetailTest.openDetail(0).get();
	}

	private void openDownloads() {
		downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		list = (ListView) view(downloads, "download_list");
		// The list layout, rather than layout_norecord seen after deletion, must be showing, so
		// the list holds the item.
		assertEquals(View.VISIBLE, view(downloads, "layout_listview").getVisibility());
	}

	private static DownloadItem item() {
		// Returns null once the entry is gone, which the delete check relies on.
		return RecommendState.getInstance().notificationList.find("1001");
	}

	/** Picks an entry of the row's long-press menu. */
	private void menu(int entry) {
		View row = list.getAdapter().getView(0, null, list);
		// RoboMenuItem carries no menu info, so an anonymous subclass supplies an
		// AdapterContextMenuInfo for position 0 and id 0, the info a real long press would attach.
		downloads.onContextItemSelected(new RoboMenuItem(entry) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
	}

	@Test
	public void finishedDownloadInstallsRedownloadsWholeAndDeletes() throws Exception {
		view(detail, "downloadButton").performClick();
		// The download is waited on until complete before the list opens, so the row tap acts on a
		// finished item.
		assertTrue(waitFor(() -> item().status == 1));
		File apk = new File(item().savePath);
		assertTrue(apk.exists());
		openDownloads();
		// Earlier started activities are drained so the next one read is the result of the row
		// tap.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the install prompt the finished download showed
		}
		// Tapping a finished row opens the installer on the saved file.
		list.performItemClick(null, 0, 0);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());

		// Entry 5 downloads the app again. The second request's body has no range field, so it
		// fetches the whole file rather than resuming.
		menu(5);
		assertTrue(waitFor(() -> received("download", appId).length() == 2 && item().status == 1));
		assertFalse(received("download", appId).getJSONObject(1).getJSONObject("body").has("range"));

		// Entry 4 removes the entry from the state and the file from disk, leaving the empty
		// layout.
		menu(4);
		assertNull(item());
		assertFalse(apk.exists());
		assertEquals(View.VISIBLE, view(downloads, "layout_norecord").getVisibility());
	}

	@Test
	public void aQueuedDownloadCancelledIsNotDownloaded() throws Exception {
		view(detail, "downloadButton").performClick(); // queued until the refresh loop's next turn
		openDownloads();
		menu(2); // 取消下载
		// Looper time and finishTasks give the loop its turns; none of them may send a download
		// request for the cancelled item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		finishTasks();
		assertEquals(0, received("download", appId).length());
		assertEquals("已暂停", text(list.getAdapter().getView(0, null, list), "app_status"));
	}

	@Test
	public void waitingDownloadStartsOffWifiOnlyAfterConfirming() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		DownloadActivity settings = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		view(settings, "image_wifi_status").performClick();
		view(settings, "back").performClick();
		view(detail, "downloadButton").performClick();
		// With WiFi-only on and mobile active, the tap leaves the item waiting (status 3) at once,
		// with no looper time.
		assertEquals(3, item().status);
		openDownloads();

		list.performItemClick(null, 0, 0);
		// Tapping the waiting row off WiFi shows a dialog, and only its positive button starts the
		// download.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("当前网络不是WiFi，确定要下载吗", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> item().status == 1));
		assertEquals("下载完成", text(list.getAdapter().getView(0, null, list), "app_status"));
	}
}
