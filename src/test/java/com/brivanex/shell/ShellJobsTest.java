/*
 * Drives the app from its launcher activity through each tab and the More screen as a user would,
 * then checks what the app starts, shows or sends to the server. The tests build on OnDevice:
 * launch builds the launcher activity, tab clicks a tab and drains the main looper, and signIn
 * makes an account and signs in through the app's own UserService. The poll test also runs the
 * started order-status service and moves the main looper's clock on by the poll interval, waiting
 * between steps for the service's handler to queue its next poll and for the app's database to
 * record the order. placeOrder and status talk to the server over HTTP directly, to set up or read
 * back server-side state.
 */
package com.brivanex.shell;

import static com.brivanex.shops.Shops.http;
import static com.brivanex.shops.Shops.nextStarted;
import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static com.brivanex.shops.Shops.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.brivanex.AboutActivity;
import com.brivanex.BrivaNexActivity;
import com.brivanex.FavoriteActivity;
import com.brivanex.LocationActivity;
import com.brivanex.MoreActivity;
import com.brivanex.OrderHistroyActivity;
import com.brivanex.OrderNotifyDialogActivity;
import com.brivanex.OrderStatusService;
import com.brivanex.R;
import com.brivanex.vo.OrderResult;

/** The start and the tabs, as a new user meets them, against the stand-in server. */
public class ShellJobsTest extends OnDevice {

	/**
	 * Idling after the click lets the tab host's switch, and any activity it starts instead,
	 * finish before the caller asserts.
	 */
	private static void tab(BrivaNexActivity main, int index) {
		main.getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	/**
	 * Signs in through the app's UserService, not the server alone, so the app itself holds the
	 * signed-in profile; the returned token is what later HTTP calls send as X-Takeout-Token.
	 */
	private static String signIn() throws Exception {
		String[] account = newAccount();
		users().Signin(account[0], account[1]);
		return users().getUserProfile().getToken();
	}

	/**
	 * The launch alone, with no click, must start a service that resolves to OrderStatusService,
	 * and tab 0 must be current with the location screen inside its group.
	 */
	@Test
	public void launcherShowsFourTabsOverTheLocationScreenAndStartsThePoll() throws Exception {
		BrivaNexActivity main = launch();
		assertEquals(Arrays.asList("订餐", "订单", "收藏", "更多"), texts(main.getTabWidget()));
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(screen(main) instanceof LocationActivity);
		Intent poll = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(OrderStatusService.class.getName(), main.getPackageManager().resolveService(poll, 0).serviceInfo.name);
	}

	/**
	 * Signed out, tabs 1 and 2 only start the sign-in activity and leave tab 0 current; signed in,
	 * the same main activity switches to the orders and favourites screens and starts nothing
	 * else.
	 */
	@Test
	public void ordersAndFavouritesTabsAskToSignInUntilSignedIn() throws Exception {
		BrivaNexActivity main = launch();
		tab(main, 1);
		assertEquals("com.brivanex.SignInActivity", nextStarted().getComponent().getClassName());
		tab(main, 2);
		assertEquals("com.brivanex.SignInActivity", nextStarted().getComponent().getClassName());
		assertEquals(0, main.getTabHost().getCurrentTab());

		signIn();
		tab(main, 1);
		assertTrue(screen(main) instanceof OrderHistroyActivity);
		tab(main, 2);
		assertTrue(screen(main) instanceof FavoriteActivity);
		assertNull(nextStarted());
	}

	/**
	 * signIn runs before launch here, so the token exists when the orders screen builds its page;
	 * it must reach the page as a cookie named Token on the site's host.
	 */
	@Test
	public void ordersTabLoadsTheOrdersPageWithTheUsersToken() throws Exception {
		String token = signIn();
		BrivaNexActivity main = launch();
		tab(main, 1);
		// The WebView is read as child 0 of the webViewContent container.
		ViewGroup content = (ViewGroup) screen(main).findViewById(R.id.webViewContent);
		WebView page = (WebView) content.getChildAt(0);
		assertEquals("http://m.takeout.example/order/history", shadowOf(page).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie("http://m.takeout.example").contains("Token=" + token));
	}

	@Test
	public void orderStatusChangeRaisesTheNotificationAndTheDialog() throws Exception {
		// launch asks for the service; runStartedService builds and starts it and keeps it in
		// OnDevice.service, which pollDelivered reads.
		launch();
		runStartedService();
		final Context app = RuntimeEnvironment.getApplication();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		pollDelivered(); // signed out: the poll reports nothing
		// Neither a notification nor a dialog activity after that first poll.
		assertEquals(0, shadowOf(nm).size());
		assertNull(nextStarted());

		// nextPoll always returns true; it leads the condition so each check first moves the clock
		// on by one poll interval. The status is changed only after the app's database holds a row
		// for the order.
		String orderId = placeOrder(signIn());
		waitFor(() -> nextPoll() && recorded(app, orderId));
		// Status 100 with a customer prompt; the dialog text below ends with that prompt.
		http("POST", "_standin/orders/" + orderId + "/status", null, "processStatus", "100",
				"processCustomerPrompt", "预计40分钟送达");
		// Same pattern: one interval per check until notification id 20120214 is posted; its text
		// counts one changed order.
		waitFor(() -> nextPoll() && shadowOf(nm).getNotification(20120214) != null);
		Notification n = shadowOf(nm).getNotification(20120214);
		assertEquals("您有1个订单有了新的处理结果", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The same poll starts the dialog activity with the changed orders as an ArrayList of
		// OrderResult under the extra "orders".
		Intent shown = nextStarted();
		assertEquals(OrderNotifyDialogActivity.class.getName(), shown.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		OrderResult order = ((java.util.ArrayList<OrderResult>) shown.getSerializableExtra("orders")).get(0);
		assertEquals(orderId, order.getOrderId());
		// The name in the dialog comes from the delivery posted in placeOrder: realName 李 with
		// gender 1 is shown as 李女士, and status 100 as 已经成功.
		Activity dialog = Robolectric.buildActivity(OrderNotifyDialogActivity.class, shown).setup().get();
		assertTrue(texts(dialog.getWindow().getDecorView())
				.contains("李女士，您在川味小馆订购的外卖已经成功。客服提醒您:预计40分钟送达"));

		// the change is reported once: the next poll finds nothing new
		nextPoll();
		// No activity start after one more full poll: a change already reported is not reported
		// again.
		pollDelivered();
		assertNull(nextStarted());
	}

	/**
	 * click returns the next activity intent the app asked to start, so each command is checked
	 * against its own intent: a component, a chooser wrapping a send intent, a url extra, a tel:
	 * URI, or null where the command only shows a toast. Signed out, feedback starts sign-in;
	 * signed in, it opens its page.
	 */
	@Test
	public void eachMoreCommandOpensWhatItNames() throws Exception {
		BrivaNexActivity main = launch();
		tab(main, 3);
		Activity more = screen(main);
		assertTrue(more instanceof MoreActivity);
		assertEquals("com.brivanex.SignInActivity", click(more, "登录").getComponent().getClassName());
		assertEquals("com.brivanex.RegisterActivity", click(more, "注册").getComponent().getClassName());
		assertEquals("com.brivanex.SwitchCityActivity", click(more, "切换城市").getComponent().getClassName());
		Intent share = click(more, "推荐给朋友");
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(more.getString(R.string.recommend_to_friend_content), send.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(click(more, "检查更新"));
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		assertEquals("http://m.takeout.example/terms", click(more, "服务说明").getStringExtra("url"));
		assertEquals("http://m.takeout.example/help", click(more, "订餐帮助").getStringExtra("url"));
		assertEquals("com.brivanex.SignInActivity", click(more, "意见反馈").getComponent().getClassName());
		assertEquals("tel:4000000000", click(more, "客服电话 4000000000").getDataString());
		// Only the package prefix of the recommendation component is checked.
		assertTrue(click(more, "精品推荐").getComponent().getClassName().startsWith("com.quararex.recommend.ui."));
		Intent about = click(more, "关于");
		Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(texts(aboutScreen.getWindow().getDecorView()).contains("版本 1.0"));

		// The tab is left and re-entered after signIn, and the same more instance is then clicked
		// for the signed-in commands.
		signIn();
		tab(main, 0);
		tab(main, 3);
		assertEquals("com.brivanex.ChangePasswordActivity", click(more, "修改密码").getComponent().getClassName());
		assertEquals("http://m.takeout.example/feedback", click(more, "意见反馈").getStringExtra("url"));
	}

	/**
	 * Signed in before launch, so the More screen shows the user name at once. After sign-out the
	 * test waits for the sign-in command to return, then checks the toast, that the app dropped
	 * its profile, and that the server refuses the old token with 403.
	 */
	@Test
	public void signOutSignsOut() throws Exception {
		String token = signIn();
		BrivaNexActivity main = launch();
		tab(main, 3);
		final Activity more = screen(main);
		assertTrue(texts(more.getWindow().getDecorView()).contains(users().getUserProfile().getUserName()));
		click(more, "注销");
		waitFor(() -> withText(more.getWindow().getDecorView(), "登录") != null);
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertNull(users().getUserProfile());
		assertEquals(403, status("user/profile", token));
	}

	/**
	 * BACK on the first screen raises the quit dialog; its positive button finishes the main
	 * activity.
	 */
	@Test
	public void backAsksToQuit() throws Exception {
		BrivaNexActivity main = launch();
		back(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出?", shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	/** Lets the poll's interval pass on the main looper's clock. */
	private static boolean nextPoll() {
		// idleFor runs every main-looper task due within one POLL_INTERVAL, including the
		// service's scheduled poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OrderStatusService.POLL_INTERVAL));
		return true;
	}

	/** Waits until the poll under way has delivered its result: the service then schedules the next one. */
	private static void pollDelivered() throws Exception {
		// Reads the service's private handler and poll fields by reflection, so renaming them
		// breaks this helper; runStartedService must have run first or service is null.
		// hasCallbacks turns true once the poll runnable is queued again.
		Handler handler = ReflectionHelpers.getField(service.get(), "handler");
		Runnable poll = ReflectionHelpers.getField(service.get(), "poll");
		waitFor(() -> handler.hasCallbacks(poll));
	}

	private static boolean recorded(Context app, String orderId) {
		// The database is opened and closed on each check, since this runs inside a waitFor loop.
		android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("brivanex.db", Context.MODE_PRIVATE, null);
		try (android.database.Cursor c = db.rawQuery("SELECT status FROM order_status WHERE orderId=?", new String[] { orderId })) {
			return c.moveToFirst();
		} catch (RuntimeException e) {
			// A query that throws, for instance before the app has made the table, counts as not
			// recorded yet.
			return false;
		} finally {
			db.close();
		}
	}

	/** A new order of the signed-in user at 川味小馆, its status still 0; returns its id. */
	private static String placeOrder(String token) throws Exception {
		// Builds an order in four calls: post a delivery address, read back its id, fill a cart
		// under a fresh random cart id, and post the order against that cart.
		String[] auth = { "X-Takeout-Token", token };
		http("POST", "user/deliveries", auth, "realName", "李", "gender", "1", "districtId", "10010",
				"streetAddress", "人民大道1号", "mobilePhoneNumber", "13700000000", "isDefault", "true");
		// The account is new, so the delivery just posted is the first and only one.
		String delivery = new JSONArray(http("GET", "user/deliveries", auth)).getJSONObject(0).getString("id");
		String[] cart = { "X-Takeout-Token", token, "X-Takeout-ShoppingCart", UUID.randomUUID().toString(),
				"X-Takeout-Location", "121.476,31.233" };
		http("POST", "shoppingcart", cart, "shopId", "1001", "lineItems", "10011#1");
		return new JSONObject(http("POST", "shops/1001/orders", cart, "userDeliveryId", delivery,
				"demandDeliveryTime", "60")).getString("orderId");
	}
}
