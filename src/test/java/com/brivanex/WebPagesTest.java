/*
 * Robolectric tests of the app's WebView pages, each run after starting the test server and
 * signing in the demo user. They check that a remote page loads host plus path with the user's
 * token cookie and that the server answers it with the feedback form. They also check that
 * signed-out pages carry no token, that the order detail clears notifications and can return home,
 * and that each JavaScript bridge call does what its name says, including a refusal for a page
 * from another host. A final test checks that page console messages reach the log.
 */
package com.brivanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	private BrivaNexApplication app;
	private String host;

	/**
	 * Runs before each test, so every test starts signed in, with host read from the app's
	 * resources.
	 */
	@Before
	public void signIn() throws Exception {
		standin.StandInServer.start();
		app = (BrivaNexApplication) RuntimeEnvironment.getApplication();
		app.getUserService().Signin("demo", "demo123");
		host = app.getString(R.string.app_dingfan_host);
	}

	/**
	 * Takes RemoteWebPageActivity through its full setup, with the complete url and the title as
	 * extras.
	 */
	private RemoteWebPageActivity open(String path, String title) {
		Intent intent = new Intent(app, RemoteWebPageActivity.class).putExtra("url", host + path).putExtra("title", title);
		return Robolectric.buildActivity(RemoteWebPageActivity.class, intent).setup().get();
	}

	/** The page's text as the server answers the WebView's request with these cookies. */
	private static String fetch(String url, String cookies) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Cookie", cookies);
		// Statuses of 400 or more are read from the error stream because getInputStream throws for
		// them, so the body of a refused page can still be checked.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Runs a bridge call on a thread of its own, as the page's JavaScript does, then lets the main thread catch up. */
	private static void fromPage(Runnable call) throws InterruptedException {
		Thread bridge = new Thread(call, "JavaBridge");
		bridge.start();
		bridge.join();
		// Idling the main looper runs whatever the bridge call posted, so the asserts that follow
		// see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(View v, String text) {
		// Only a TextView that is shown counts, so hidden text in the tree never matches.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void remotePageLoadsItsUrlWithTheUsersCookiesAndReloadsFromTheMenu() throws Exception {
		RemoteWebPageActivity page = open(app.getString(R.string.uri_post_feedback), "意见反馈");
		String url = host + app.getString(R.string.uri_post_feedback);
		assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
		assertTrue(shows(page.getWindow().getDecorView(), "意见反馈"));
		// Cookies are read from CookieManager for the page's url, and the same string is later
		// sent to the server.
		String cookies = CookieManager.getInstance().getCookie(url);
		// The cookie string is the assertion message, so a failure shows what was set.
		assertTrue(cookies, cookies.contains("Token=" + app.getUserService().getUserProfile().getToken()));
		assertTrue(fetch(url, cookies).contains("<form method='post' action='/feedback'>"));

		// item1 is the menu entry expected to trigger exactly one reload.
		shadowOf(page).clickMenuItem(R.id.item1);
		assertEquals(1, shadowOf(page.webView).getReloadInvocations());
	}

	@Test
	public void signedOutPagesCarryNoToken() throws Exception {
		app.getUserService().Signout();
		RemoteWebPageActivity page = open(app.getString(R.string.uri_post_feedback), "意见反馈");
		String cookies = CookieManager.getInstance().getCookie(host);
		// The pattern flags any non-empty Token value: "Token=abc" matches, while "Token=;" does
		// not, so an emptied token passes.
		assertFalse(cookies, cookies.matches(".*Token=[^;].*"));
		// Without the token the server does not return the form.
		assertFalse(fetch(shadowOf(page.webView).getLastLoadedUrl(), cookies).contains("<form"));
	}

	@Test
	public void orderDetailLoadsTheOrdersPageClearsItsNotificationAndGoesHome() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before the detail opens must be gone once setup completes.
		nm.notify(20120214, new Notification.Builder(app).setSmallIcon(R.drawable.marker).setContentTitle("订单").build());
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app, OrderDetailActivity.class).putExtra("orderId", "77")).setup().get();
		assertEquals(host + "/order/detail/77", shadowOf(detail.webView).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(host).contains("Token=" + app.getUserService().getUserProfile().getToken()));
		assertEquals(0, shadowOf(nm).size());

		// The home action must start BrivaNexActivity with FLAG_ACTIVITY_CLEAR_TOP and finish the
		// detail.
		detail.ViewHomeHandler.Invoke(null);
		Intent home = shadowOf(detail).getNextStartedActivity();
		assertEquals(BrivaNexActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void bridgeCallsFromThePageDoWhatTheyName() throws Exception {
		RemoteWebPageActivity page = open(app.getString(R.string.uri_help), "订餐帮助");
		// The bridge is the object registered on the WebView under DeviceFramework.
		final WebViewActivity bridge = (WebViewActivity) shadowOf(page.webView).getJavascriptInterface("DeviceFramework");

		fromPage(() -> bridge.ShowToast("已复制", Toast.LENGTH_SHORT));
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());

		fromPage(() -> bridge.ShowProgressDialog("正在提交"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("正在提交", ((TextView) progress.findViewById(R.id.messageLable)).getText().toString());
		fromPage(() -> bridge.HideProgressDialog());
		assertTrue(progress.isShowing()); // hidden a second later, unless the page shows it again
		// Advancing the main looper by one second runs the delayed hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(progress.isShowing());

		fromPage(() -> bridge.StartActivity("com.brivanex.ORDER_DETAIL", "{\"extras\":{\"orderId\":\"42\"}}"));
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals("com.brivanex.ORDER_DETAIL", started.getAction());
		assertEquals("42", started.getStringExtra("orderId"));

		// Flags arrive as a decimal string and must come out as exactly FLAG_ACTIVITY_NEW_TASK,
		// and the url becomes the intent's data.
		fromPage(() -> bridge.StartActivityForResult(Intent.ACTION_DIAL, "{\"url\":\"tel:4000000000\",\"flags\":\"268435456\"}", 3));
		IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(3, forResult.requestCode);
		assertEquals("tel:4000000000", forResult.intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, forResult.intent.getFlags());

		// Clearing the started activities makes the null check below refer only to the call from
		// the other host.
		shadowOf(page).clearNextStartedActivities();
		page.webView.loadUrl("http://elsewhere.example/"); // a page outside the app's own host starts nothing
		fromPage(() -> bridge.StartActivity(Intent.ACTION_VIEW, "{\"url\":\"content://contacts\"}"));
		assertNull(shadowOf(page).getNextStartedActivity());
		// File access must also be switched off for the page.
		assertFalse(page.webView.getSettings().getAllowFileAccess());

		shadowOf(page.webView).pushEntryToHistory(host + "/help"); // the page, then a link the user followed
		shadowOf(page.webView).pushEntryToHistory(host + "/terms");
		// With two history entries, the first GoBack is expected to step the WebView back and keep
		// the activity open; the second is expected to finish it.
		fromPage(bridge::GoBack);
		assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
		assertFalse(page.isFinishing());
		fromPage(bridge::GoBack);
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageConsoleLinesReachTheLog() {
		RemoteWebPageActivity page = open(app.getString(R.string.uri_help), "订餐帮助");
		shadowOf(page.webView).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("cart is empty", host + "/help", 12, ConsoleMessage.MessageLevel.LOG));
		// The log line joins the source, line number and message in exactly this form, under the
		// tag Web Console.
		assertEquals(host + "/help: Line 12 : cart is empty", ShadowLog.getLogsForTag("Web Console").get(0).msg);
	}
}
