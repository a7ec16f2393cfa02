package com.quararex.recommend.api;

import static com.brivanex.shops.Shops.waitFor;
import static com.quararex.recommend.SdkTestSupport.finishTasks;
import static com.quararex.recommend.SdkTestSupport.freshSdk;
import static com.quararex.recommend.SdkTestSupport.install;
import static com.quararex.recommend.SdkTestSupport.received;
import static com.quararex.recommend.SdkTestSupport.uniqueAppId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The host app's calls into the SDK (BrivaNexActivity, MoreActivity), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAPITest {
	private Application app;
	private String appId;

	@Before
	public void setUp() throws Exception {
		app = freshSdk();
		appId = uniqueAppId();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	/**
	 * 86,400,000 ms; the 1000L keeps the product long, so multiples like 8 * DAY stay exact.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * The test opens its own RecommendDatabase and closes it in finally, so counting leaves no
	 * connection open.
	 */
	private int storedApps() {
		RecommendDatabase store = new RecommendDatabase(app);
		try {
			return store.loadAppList().size();
		} finally {
			store.close();
		}
	}

	/** Moves the looper's clock on, so the scheduler's periodic tasks fall due, and runs them. */
	private void passDays(int days) {
		ShadowSystemClock.advanceBy(Duration.ofDays(days));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startServiceFetchesTheListAndSendsThePeriodicUploads() throws Exception {
		RecommendAPI.init(app, appId, "0");
		// the last app-info upload was a week ago (the wall clock does not move with the looper's)
		RecommendHelper.writeLocalFile(String.valueOf(System.currentTimeMillis() - 8 * DAY), "tj.rc");
		RecommendAPI.startService(app, appId, "0");
		passDays(1);
		waitFor(() -> prefs("recommend_pref").getLong("l_time_getapplist", 0) > 0);
		assertEquals(5, storedApps());
		waitFor(() -> received("notify", appId).length() == 1 && received("uploadappinfo", appId).length() == 1);
		// Waits for the notify timestamp pref to hold the exact value this test expects after the
		// notify request.
		waitFor(() -> prefs("recommend_pref").getLong("l_timestamp_notify", 0) == 1765152000000L);
		JSONArray apps = received("uploadappinfo", appId).getJSONObject(0).getJSONObject("body").getJSONArray("apps");
		assertTrue(apps.toString().contains(app.getPackageName()));
		// The tls flag the server recorded shows that both requests came over HTTPS.
		assertTrue(received("notify", appId).getJSONObject(0).getBoolean("tls")); // over https
		assertTrue(received("uploadappinfo", appId).getJSONObject(0).getBoolean("tls"));
	}

	@Test
	public void stopServiceEndsThePeriodicTasks() throws Exception {
		RecommendAPI.init(app, appId, "0");
		RecommendAPI.startService(app, appId, "0");
		// Stopped straight after starting, before any clock advance, so none of the periodic tasks
		// has fallen due.
		RecommendAPI.stopService(app);
		passDays(8);
		// whatever the SDK started has run its course, and init's own request did reach the server
		assertTrue(finishTasks());
		// Over eight days only init's uibucket request arrived, and neither applist nor notify
		// did.
		assertEquals(1, received("uibucket", appId).length());
		assertEquals(0, received("applist", appId).length());
		assertEquals(0, received("notify", appId).length());
	}

	@Test
	public void onCrashAndFromPosReachTheActionLogUpload() throws Exception {
		RecommendAPI.init(app, appId, "0");
		RecommendAPI.setFromPos(app, RecommendAPI.SETTING);
		RecommendAPI.onCrash();
		// the last action-log upload was seven hours ago
		prefs("recommend_pref").edit().putLong("l_time_uploadactionlog", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
		RecommendAPI.startService(app, appId, "0");
		passDays(1);
		waitFor(() -> received("uploadlog", appId).length() == 1);
		JSONObject body = received("uploadlog", appId).getJSONObject(0).getJSONObject("body");
		// RecommendAPI.SETTING arrives in the upload as frompos 2.
		assertEquals(2, body.getInt("frompos"));
		assertTrue(body.getJSONArray("actions").toString().contains("|crash\""));
	}

	@Test
	public void phoneNumberAndSdidGoIntoTheRequests() throws Exception {
		// Set before init, so init's uibucket request already carries both values.
		RecommendAPI.setPhoneNum("13800001111");
		RecommendAPI.setSdid("sdid-42");
		RecommendAPI.init(app, appId, "0");
		waitFor(() -> received("uibucket", appId).length() == 1);
		JSONObject request = received("uibucket", appId).getJSONObject(0);
		assertEquals("13800001111", decrypt(request.getString("username")));
		assertTrue(decrypt(request.getString("session")).endsWith("|sdid-42"));
	}

	/**
	 * Base64-decodes, then decrypts with DESede in ECB mode and PKCS5 padding under a 24-byte key,
	 * the form in which username and session are sent.
	 */
	private static String decrypt(String base64) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_WITH_24BYTE_KEY!".getBytes(StandardCharsets.UTF_8), "DESede"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	@Test
	public void getUpdateCountCountsAppsInstalledInAnOlderVersion() throws Exception {
		// Only metromap is installed older than the catalogue, so the update count is 1.
		install("com.example.metromap", 20); // the catalogue has 30
		install("com.example.weathernow", 7); // up to date
		RecommendAPI.init(app, appId, "0");
		RecommendManager.requestAppList(app, null);
		waitFor(() -> prefs("recommend_pref").getLong("l_time_getapplist", 0) > 0);
		assertEquals(1, RecommendAPI.getUpdateCount(app));
	}

	@Test
	public void checkFindsTheDeclaredActivitiesAndPermissions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity is enough here, and check also shows no toast when it passes.
		assertTrue(RecommendAPI.check(activity));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void closeClosesTheStoreAndCancelsDownloadNotifications() throws Exception {
		RecommendAPI.init(app, appId, "0");
		DownloadItem item = new DownloadItem();
		item.appId = "1001";
		// taskId 7 matches the notification id posted below, so close has to cancel that
		// notification.
		item.taskId = 7;
		RecommendState.getInstance().notificationList.add(item);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7, new Notification());
		RecommendAPI.close();
		assertFalse(RecommendState.getInstance().getDatabase().isOpen());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void openRecommendActivityChoosesTheScreen() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Before init the call returns false and toasts "init failed".
		assertFalse(RecommendAPI.openRecommendActivity(host));
		assertEquals("init failed", ShadowToast.getTextOfLatestToast());

		RecommendAPI.init(app, appId, "0");
		// Waits until init has written s_last_select, so the values set next are not overwritten
		// afterwards.
		waitFor(() -> !prefs("recommend_html5_prefs").getString("s_last_select", "").isEmpty());
		prefs("recommend_html5_prefs").edit().putString("s_cur_select", "1").putString("s_last_select", "0").commit();
		// The screen follows s_last_select: "0" opens AppListActivity and copies "0" into
		// s_cur_select, replacing the "1" set above.
		assertTrue(RecommendAPI.openRecommendActivity(host));
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("0", prefs("recommend_html5_prefs").getString("s_cur_select", ""));

		// With s_last_select at "1", the HTML list screen opens instead.
		prefs("recommend_html5_prefs").edit().putString("s_last_select", "1").commit();
		assertTrue(RecommendAPI.openRecommendActivity(host));
		started = shadowOf(host).getNextStartedActivity();
		assertEquals(HtmlAppListActivity.class.getName(), started.getComponent().getClassName());
	}
}
