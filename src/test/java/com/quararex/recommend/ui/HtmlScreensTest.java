/*
 * Tests the HTML list and detail activities through the object each registers on its WebView under
 * the name AppSDK. Setup starts the SDK, builds the list activity and takes that object from the
 * WebView's shadow. The tests then call its methods and check the URLs the activity loads,
 * including the javascript: calls back into the page. They also check the requests recorded for
 * the app id.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.quararex.recommend.js.AppSDK;
import com.quararex.recommend.store.RecommendState;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The HTML5 list and detail pages. Robolectric's WebView loads nothing, so the tests call the
 * AppSDK bridge the page is given, as the page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
	@After
	public void letTasksFinish() throws Exception {
		finishTasks();
	}

	private String appId;
	private HtmlAppListActivity list;
	private WebView webView;
	private AppSDK page;

	@Before
	public void openList() throws Exception {
		appId = uniqueAppId();
		startSdk(appId);
		list = Robolectric.buildActivity(HtmlAppListActivity.class).setup().get();
		webView = list.getWebView();
		page = (AppSDK) shadowOf(webView).getJavascriptInterface("AppSDK");
	}

	@Test
	public void listPageGetsTheCatalogueAndOpensADetail() throws Exception {
		// The page URL carries the app id after '#', followed by ';'.
		assertEquals("https://h5.recommend.example/2001/index.html#" + appId + ";", shadowOf(webView).getLastLoadedUrl());
		assertEquals(appId, page.getAppId());
		assertEquals(4, page.getVersion());
		assertEquals(1, page.isOnline());
		// getListData sends the applist request and returns the catalogue JSON, whose topData
		// array lists the apps.
		JSONObject catalogue = new JSONObject(page.getListData());
		assertEquals("Quick Notes", catalogue.getJSONArray("topData").getJSONObject(0).getString("appName"));
		assertEquals(1, received("applist", appId).length());
		assertTrue(received("applist", appId).getJSONObject(0).getBoolean("tls")); // the page's data came over https

		// onListReady swaps the loading layout for the WebView and asks the page for its JS
		// version. Both are checked only after idling the main looper.
		page.onListReady();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(list, "webviewLayout").getVisibility());
		assertEquals(View.GONE, view(list, "loadingLayout").getVisibility());
		assertEquals("javascript:WebJS.getJsVersion()", shadowOf(webView).getLastLoadedUrl());
		// A connectivity broadcast makes the activity call the page's connectionChange with the
		// current state.
		list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:WebJS.connectionChange('online')", shadowOf(webView).getLastLoadedUrl());

		// notifyStatus is expected to return 1 for this package and version code.
		assertEquals(1, page.notifyStatus("com.example.metromap", 30));
		// openDetail starts the HTML detail activity. The app id and the from value end up in the
		// detail URL, and the name becomes its title.
		page.openDetail("1002", "Metro Map", "list");
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(HtmlAppDetailActivity.class.getName(), open.getComponent().getClassName());
		HtmlAppDetailActivity detail = Robolectric.buildActivity(HtmlAppDetailActivity.class, open).setup().get();
		assertEquals("Metro Map", text(detail, "title"));
		assertEquals("https://h5.recommend.example/2001/detail.html?appid=1002&from=list#" + appId + ";",
				shadowOf(detail.getWebView()).getLastLoadedUrl());
		AppSDK detailPage = (AppSDK) shadowOf(detail.getWebView()).getJavascriptInterface("AppSDK");
		// getDetailData sends an appdetail request and wraps the app's fields under AppDataDetail.
		JSONObject app = new JSONObject(detailPage.getDetailData("1002")).getJSONObject("AppDataDetail");
		assertEquals("3.0.1", app.getString("appPkgVersionName"));
		assertTrue(received("appdetail", appId).getJSONObject(0).getBoolean("tls"));
	}

	@Test
	public void pageDownloadsKeepsDataAndReportsActions() throws Exception {
		// The catalogue is fetched first so app 1001 is known when downloadApk names it.
		page.getListData();
		page.downloadApk("1001", 1);
		assertEquals("Quick Notes已经加入队列等待下载", ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(() -> RecommendState.getInstance().findNotification("1001").status == 1));
		assertEquals(1, received("download", appId).length());

		// setData stores a value that getData returns by key.
		page.setData("last_tab", "games", "0");
		assertEquals("games", page.getData("last_tab"));
		page.notifyRealTimeAction("banner_click");
		// The reported action is sent in the background, so the wait lasts until a report request
		// containing its name is recorded.
		assertTrue(waitFor(() -> received("report", appId).toString().contains("banner_click")));
	}

	@Test
	public void pageThatNeverGetsReadyShowsLoadFailedAfter25Seconds() {
		// At 24 seconds of looper time the page is still loading, with no failure text. Two more
		// seconds pass the 25-second limit, and the failure layout replaces the loading one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
		assertEquals(View.VISIBLE, view(list, "loadingLayout").getVisibility());
		assertEquals("", text(list, "failedTextView"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, view(list, "failedLayout").getVisibility());
		assertEquals(View.GONE, view(list, "loadingLayout").getVisibility());
		assertEquals("加载失败", text(list, "failedTextView"));
	}
}
