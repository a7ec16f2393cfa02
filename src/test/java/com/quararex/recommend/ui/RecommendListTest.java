/*
 * Tests the native recommendation list against the catalogue the SDK fetches: the rows it shows,
 * pull-to-refresh driven by raw touch events, opening a detail, its header buttons, and reacting
 * to a package being installed. Setup starts a fresh SDK, builds the list activity and waits until
 * the adapter reports 5 + 2 positions. Every test reads rows through row(), and the requests
 * recorded for the test's app id show when the server was asked.
 */
package com.quararex.recommend.ui;

import static com.quararex.recommend.SdkTestSupport.finishTasks;
import static com.quararex.recommend.SdkTestSupport.install;
import static com.quararex.recommend.SdkTestSupport.received;
import static com.quararex.recommend.SdkTestSupport.uniqueAppId;
import static com.quararex.recommend.ui.ScreenSupport.startSdk;
import static com.quararex.recommend.ui.ScreenSupport.text;
import static com.quararex.recommend.ui.ScreenSupport.view;
import static com.quararex.recommend.ui.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quararex.recommend.listview.DragRefreshListView;
import com.quararex.recommend.store.RecommendState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The native recommendation list against the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class RecommendListTest {
	@After
	public void letTasksFinish() throws Exception {
		finishTasks();
	}

	private Application app;
	private String appId;
	private ActivityController<AppListActivity> listScreen;
	private AppListActivity list;
	private DragRefreshListView listView;

	@Before
	public void openList() throws Exception {
		appId = uniqueAppId();
		app = startSdk(appId);
		// The controller is kept so one test can drive the activity through pause, stop and
		// destroy.
		listScreen = Robolectric.buildActivity(AppListActivity.class).setup();
		list = listScreen.get();
		listView = (DragRefreshListView) view(list, "app_list");
		assertTrue(waitFor(() -> listView.getAdapter().getCount() == 5 + 2));
	}

	/** Row views of the apps (the list's first row is the pull-down header). */
	private View row(int app) {
		ListView lv = listView;
		// A null convertView makes the adapter inflate a new row each call, so texts reflect the
		// current state.
		return lv.getAdapter().getView(app + 1, null, lv);
	}

	@Test
	public void listShowsTheCatalogue() throws Exception {
		assertEquals(View.VISIBLE, listView.getVisibility());
		assertEquals(View.GONE, view(list, "loadingLayout").getVisibility());
		assertEquals("Quick Notes", text(row(0), "app_name"));
		assertEquals("Paperleaf Studio", text(row(0), "app_author"));
		assertEquals("Word Puzzle", text(row(4), "app_name"));
		assertEquals("下载", text(row(4), "app_download"));
		assertEquals(1, received("applist", appId).length());
		// Exactly one applist request so far: the one made by setup.
		assertTrue(received("applist", appId).getJSONObject(0).getBoolean("tls")); // over https
	}

	@Test
	public void pullingTheListDownAsksTheServerAgain() throws Exception {
		long t = SystemClock.uptimeMillis();
		// Down at y 5 and move to y 20 is a 15 pixel drag, too short for the header to change its
		// tip.
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 5, 20, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 20, 0));
		assertEquals("下拉刷新", text(list, "head_tipsTextView")); // a short pull does not refresh

		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Moves from y 5 to 1205 in 100 pixel steps (13 events), far enough for the header to
		// switch to its release tip.
		for (int y = 5; y <= 1205; y += 100) {
			listView.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 5, y, 0));
		}
		assertEquals("松开刷新", text(list, "head_tipsTextView"));
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 5, 1205, 0));
		// Releasing past that point starts the refresh at once, before any looper time passes.
		assertEquals("正在刷新...", text(list, "head_tipsTextView"));

		// The refresh sends a second applist request and then restores the idle tip, with the
		// last-updated line set.
		assertTrue(waitFor(() -> received("applist", appId).length() == 2 && text(list, "head_tipsTextView").equals("下拉刷新")));
		assertTrue(text(list, "head_lastUpdatedTextView").startsWith("最近更新:"));
	}

	@Test
	public void tappingAnAppOpensItsDetail() {
		// Position 2 is the second app, Metro Map, because of the header row; its id and name
		// travel as Intent extras.
		listView.performItemClick(row(1), 2, 2);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1002", started.getStringExtra("appid"));
		assertEquals("Metro Map", started.getStringExtra("appname"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headerButtonsOpenDownloadsRefreshAndGoBack() throws Exception {
		view(list, "btnDownloadList").performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The refresh button sends a second applist request, after which the loading layout is
		// hidden again.
		view(list, "refreshButton").performClick();
		assertTrue(waitFor(() -> received("applist", appId).length() == 2));
		// the list is shown again, its apps with the icons decoded from the image cache
		assertTrue(waitFor(() -> view(list, "loadingLayout").getVisibility() == View.GONE
				&& RecommendState.getInstance().findApp("1001").icon != null));
		view(list, "btnBack").performClick();
		assertTrue(list.isFinishing());
		// Driving the activity through destroy must leave no broadcast receivers registered on the
		// application.
		listScreen.pause().stop().destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void anAppInstalledMeanwhileShowsAsInstalled() throws Exception {
		// install records the package and the PACKAGE_ADDED broadcast announces it. Only Metro
		// Map's row (row 1) must change its label, while Quick Notes keeps the download label.
		install("com.example.metromap", 30);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.metromap")));

		assertTrue(waitFor(() -> text(row(1), "app_download").equals("已安装")));
		assertEquals("下载", text(row(0), "app_download"));
	}
}
