/*
 * Tests the SDK rules that the host-facing calls build on. These are install status, the download
 * queue, resumed downloads, the list requests, the JS bridge and which apps count as new. setUp
 * resets process-wide SDK state with freshSdk, picks a unique app id so received() finds only this
 * test's requests, and runs RecommendAPI.init. Tests then call RecommendManager, DownloadManager,
 * HttpClient and AppSDK directly. They check RecommendState, files on disk, shared preferences and
 * what the server kept, and they wait with waitFor or by idling the main looper.
 */
package com.quararex.recommend;

import static com.brivanex.shops.Shops.waitFor;
import static com.quararex.recommend.SdkTestSupport.freshSdk;
import static com.quararex.recommend.SdkTestSupport.install;
import static com.quararex.recommend.SdkTestSupport.received;
import static com.quararex.recommend.SdkTestSupport.uniqueAppId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.js.AppSDK;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules the SDK's jobs rest on: install status, the download queue, resumed downloads, the list requests. */
@RunWith(RobolectricTestRunner.class)
public class RecommendRulesTest {
	private static final String APK = "https://res.appstore.example/apk/1005.apk";
	private Application app;
	private String appId;

	@Before
	public void setUp() throws Exception {
		app = freshSdk();
		appId = uniqueAppId();
		RecommendAPI.init(app, appId, "0");
	}

	/**
	 * Reads the APK straight from the server, outside the SDK, to serve as the expected bytes for
	 * the download tests.
	 */
	private static byte[] serverApk() throws Exception {
		try (InputStream in = new URL(APK).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void installStatusComparesInstalledAndDownloadedVersions() throws Exception {
		install("com.example.old", 3);
		// As asserted: 3 for a package neither installed nor downloaded, 2 for one installed older
		// than the wanted version 5, and 4 for one installed at that version.
		assertEquals(3, RecommendManager.getInstallStatus(app, "com.example.none", 5));
		assertEquals(2, RecommendManager.getInstallStatus(app, "com.example.old", 5));
		assertEquals(4, RecommendManager.getInstallStatus(app, "com.example.old", 3));

		File apk = new File(app.getCacheDir(), "got.apk");
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		DownloadItem item = new DownloadItem();
		item.appId = "x";
		item.packageName = "com.example.none";
		item.versionCode = 5;
		item.savePath = apk.getPath();
		item.totalSize = 3;
		RecommendState.getInstance().notificationList.add(item);
		// A queued item whose saved file exists and is exactly totalSize bytes long (3 here) gives
		// 1, even though the package is not installed.
		assertEquals(1, RecommendManager.getInstallStatus(app, "com.example.none", 5));
		item.totalSize = 4; // a partial file is not a download
		assertEquals(3, RecommendManager.getInstallStatus(app, "com.example.none", 5));
	}

	@Test
	public void aQueuedDownloadIsFetchedByTheRefreshLoopAndReported() throws Exception {
		RecommendManager.requestAppList(app, null);
		waitFor(() -> RecommendState.getInstance().appList.size() == 5);
		AppInfo puzzle = RecommendState.getInstance().findApp("1005");
		// The first addTask for an app returns 0; queuing the same app again returns -2.
		assertEquals(0, DownloadManager.getInstance().addTask(puzzle, null));
		assertEquals(-2, DownloadManager.getInstance().addTask(puzzle, null));
		DownloadItem item = RecommendState.getInstance().findNotification("1005");
		// Each round moves the main looper on 400 ms and sleeps 100 ms, so delayed steps fall due
		// while the download thread progresses; 100 rounds is the limit.
		for (int i = 0; i < 100 && item.status != 1; i++) {
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertEquals(1, item.status);
		assertArrayEquals(serverApk(), Files.readAllBytes(new File(item.savePath).toPath()));
		// The report request has to carry result "1" for this test's app id.
		waitFor(() -> received("report", appId).toString().contains("\"result\":\"1\""));
	}

	@Test
	public void aPartialDownloadIsResumedAndACompleteOneIsKept() throws Exception {
		byte[] whole = serverApk();
		File dir = new File(app.getCacheDir(), "apk");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "a.apk"))) {
			// Leaves a 5000-byte prefix of the real APK, so the resumed download must append the
			// rest to match the whole file.
			out.write(whole, 0, 5000);
		}
		Map result = new HttpClient(app).download(app, APK, dir.getPath(), "a.apk", true);
		assertEquals(1, result.get("errcode"));
		assertArrayEquals(whole, Files.readAllBytes(new File(dir, "a.apk").toPath()));
		// A bare URL carries no appid parameter, so received finds nothing for this app id.
		assertTrue(received("download", appId).length() == 0); // no appid parameter on a bare URL
		// With the file already complete and the last argument true, the call returns 110. With
		// false it downloads again and returns 1. An unknown URL returns 107.
		assertEquals(110, new HttpClient(app).download(app, APK, dir.getPath(), "a.apk", true).get("errcode"));
		assertEquals(1, new HttpClient(app).download(app, APK, dir.getPath(), "a.apk", false).get("errcode"));
		assertEquals(107, new HttpClient(app).download(app, APK + "x", dir.getPath(), "b.apk", true).get("errcode"));
	}

	@Test
	public void packageNamesAreFetchedWeeklyAndNameTheInstalledAppsInTheListRequest() throws Exception {
		assertTrue(RecommendManager.requestAppNameList(app, null));
		waitFor(() -> app.getSharedPreferences("recommend_pref", 0).getLong("l_time_getappname", 0) > 0);
		// The names are stored joined by "|", and five of them came back.
		assertEquals(5, app.getSharedPreferences("recommend_pref", 0).getString("s_apppkg_names", "").split("\\|").length);
		// A second request straight after the first returns false, the list having just been
		// fetched.
		assertFalse(RecommendManager.requestAppNameList(app, null));
		install("com.example.quicknotes", 12);
		RecommendManager.requestAppList(app, null);
		waitFor(() -> app.getSharedPreferences("recommend_pref", 0).getLong("l_time_getapplist", 0) > 0);
		// paknames holds exactly com.example.quicknotes, the catalogue package installed just
		// above.
		assertEquals("com.example.quicknotes", received("applist", appId).getJSONObject(0).getString("paknames"));
		assertFalse(RecommendManager.requestAppList(app, null)); // fetched less than a day ago
	}

	@Test
	public void theJsBridgeServesListDetailAndKeptData() throws Exception {
		AppSDK sdk = new AppSDK(null);
		// The first call returns two topData entries and also fills appList with five apps. The
		// second call then answers from s_list_data.
		assertEquals(2, new JSONObject(sdk.getListData()).getJSONArray("topData").length());
		assertEquals(5, RecommendState.getInstance().appList.size());
		assertTrue(sdk.getListData().contains("Word Puzzle")); // from s_list_data now
		assertEquals("Weather Now", new JSONObject(sdk.getDetailData("1003")).getJSONObject("AppDataDetail").getString("appName"));
		// The third argument is an expiry time in milliseconds. "0" keeps the value, while a time
		// already past makes getData return null.
		sdk.setData("kept", "v1", "0");
		sdk.setData("old", "v2", String.valueOf(System.currentTimeMillis() - 1));
		assertEquals("v1", sdk.getData("kept"));
		assertEquals(null, sdk.getData("old"));
	}

	@Test
	public void onlyAppsUnseenBeforeAndCreatedWithinTwoWeeksAreNew() throws Exception {
		long now = System.currentTimeMillis();
		// On the first save no app is new, not even unseen ones.
		RecommendManager.saveAppList(app, list(app("a", now), app("b", now)));
		assertFalse(RecommendState.getInstance().findApp("a").isNew);
		// Of the second list, a was seen before and c was created 20 days ago, so only d, unseen
		// and created now, is new.
		RecommendManager.saveAppList(app, list(app("a", now), app("c", now - 20L * 24 * 3600 * 1000), app("d", now)));
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(RecommendState.getInstance().findApp("a").isNew,
				RecommendState.getInstance().findApp("c").isNew, RecommendState.getInstance().findApp("d").isNew));
	}

	private static AppInfo app(String id, long created) {
		AppInfo a = new AppInfo();
		a.appId = id;
		a.packageName = "com.example." + id;
		a.createTime = created;
		return a;
	}

	private static AppInfoList list(AppInfo... apps) {
		AppInfoList l = new AppInfoList();
		for (AppInfo a : apps) {
			l.add(a);
		}
		return l;
	}
}
