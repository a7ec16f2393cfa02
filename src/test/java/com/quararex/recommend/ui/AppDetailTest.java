/*
 * Drives the native app-detail screen the way a user reaches it: through the list, with a row tap.
 * It then checks the detail's fields, images and the one appdetail request it records. openDetail
 * builds the list, waits for its adapter to fill, clicks a row and rebuilds the Intent the list
 * started into a detail activity. The download and list-rule tests reuse openDetail. The test ends
 * by closing and restarting the SDK for the same app id, then checking the list count and the
 * update count.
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
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.quararex.recommend.api.RecommendAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An app's detail screen, opened from the list as a user does. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
	@After
	public void letTasksFinish() throws Exception {
		finishTasks();
	}


	/** Opens the list, taps the app in the given list row (0 = first app) and opens the detail it asks for. */
	static ActivityController<AppDetailActivity> openDetail(int row) throws Exception {
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
		ListView listView = (ListView) view(list, "app_list");
		// The list fills asynchronously, so waitFor advances the main looper until the adapter
		// reports its 7 positions; the assert fails the helper if that never happens.
		assertTrue(waitFor(() -> listView.getAdapter().getCount() == 7));
		// performItemClick takes an adapter position, and position 0 holds the pull-down header,
		// so app row r is clicked at position r + 1. For example, openDetail(1) clicks position 2.
		// No row view is passed.
		listView.performItemClick(null, row + 1, row + 1);
		// Robolectric records the started activity instead of launching it, so the Intent is taken
		// from the list's shadow and handed to buildActivity, carrying its extras into the detail.
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
	}

	@Test
	public void detailShowsTheAppWithIconAndScreenshots() throws Exception {
		String appId = uniqueAppId();
		Application app = startSdk(appId);
		install("com.example.quicknotes", 11); // the catalogue has 12: one update
		AppDetailActivity detail = openDetail(1).get();

		// The description arrives from the server after setup returns, so it is waited on before
		// the remaining fields are read.
		assertTrue(waitFor(() -> text(detail, "appDescTextView").startsWith("Offline subway maps")));
		// Requests are looked up by this test's app id, so exactly one appdetail call is expected
		// for it.
		assertEquals(1, received("appdetail", appId).length());
		assertTrue(received("appdetail", appId).getJSONObject(0).getBoolean("tls")); // over https
		assertEquals("Metro Map", text(detail, "titleNameView"));
		assertEquals("Metro Map", text(detail, "appNameTextView"));
		assertEquals("Transit Labs", text(detail, "appauthorTextView"));
		assertEquals("3.0.1", text(detail, "appVersionTextView"));
		assertEquals("Chinese", text(detail, "appLanguageTextView"));
		assertEquals("2026年10月02日 14点", text(detail, "appCreateTimeTextView"));
		assertEquals("下载", text(detail, "downloadButton"));
		Gallery gallery = (Gallery) view(detail, "gallery");
		assertEquals(2, gallery.getAdapter().getCount());
		// The gallery adapter builds image views on demand; getView(1) asks for the second of the
		// 2 screenshots, whose drawable is set later, hence the wait.
		ImageView shot = (ImageView) gallery.getAdapter().getView(1, null, gallery);
		assertTrue(waitFor(() -> shot.getDrawable() != null));
		ImageView icon = (ImageView) view(detail, "appIconImageView");
		assertTrue(waitFor(() -> icon.getDrawable() != null));

		// The first app's detail is opened and its description waited on, so its request completes
		// before the SDK is closed.
		AppDetailActivity second = openDetail(0).get();
		waitFor(() -> text(second, "appDescTextView").startsWith("Write, pin"));
		// Closing ends the running session so startSdk can initialise again with the same app id.
		RecommendAPI.close();
		startSdk(appId); // the app's next start, the same day: the list comes from the SDK's store
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
		// No waitFor here: the 5 + 2 positions must already be present when setup returns.
		assertEquals(5 + 2, ((ListView) view(list, "app_list")).getAdapter().getCount());
		// The package installed at version 11 earlier in the test still yields one update after
		// the restart.
		assertEquals(1, RecommendAPI.getUpdateCount(app));
	}
}
