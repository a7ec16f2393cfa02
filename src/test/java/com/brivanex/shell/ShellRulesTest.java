/*
 * Checks the rules the tab groups keep for their child screens, how a result for an embedded
 * activity reaches the ordering group, and how the order-status dialog pages through several
 * orders. The first two tests launch the app through OnDevice and drive TabGroupActivity and the
 * main activity directly; the last builds the dialog alone from orders made in the test.
 */
package com.brivanex.shell;

import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Intent;

import com.brivanex.AboutActivity;
import com.brivanex.BrivaNexActivity;
import com.brivanex.MapActivity;
import com.brivanex.OrderHistroyActivity;
import com.brivanex.OrderNotifyDialogActivity;
import com.brivanex.SearchActivity;
import com.brivanex.TabGroupActivity;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.OrderResult;

/** The rules the tabs and the order-status dialog rest on. */
public class ShellRulesTest extends OnDevice {

	@Test
	public void backAndFinishReturnToThePreviousChildAndTheFirstChildLeavesToTheQuitDialog() throws Exception {
		BrivaNexActivity main = launch();
		TabGroupActivity group = (TabGroupActivity) main.getLocalActivityManager().getCurrentActivity();
		Activity location = screen(main);

		// Both children share the id "AboutActivity": the second (n=2) is shown, and one BACK
		// returns to the location screen itself, so reusing an id replaces the child rather than
		// stacking a second one.
		group.startChildActivity("AboutActivity", new Intent(group, AboutActivity.class).putExtra("n", 1));
		group.startChildActivity("AboutActivity", new Intent(group, AboutActivity.class).putExtra("n", 2));
		idle();
		assertEquals(2, screen(main).getIntent().getIntExtra("n", 0));
		back(main);
		assertSame(location, screen(main));

		group.startChildActivity("AboutActivity", new Intent(group, AboutActivity.class));
		// A child's own finish() also returns to the previous child; the group still has one, so
		// no quit dialog appears.
		screen(main).finish();
		idle();
		assertSame(location, screen(main));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the orders tab's first screen (a web page) takes BACK itself: it leaves to the quit dialog too
		String[] account = newAccount();
		// Signing in lets tab 1 open the orders screen rather than the sign-in activity.
		users().Signin(account[0], account[1]);
		main.getTabWidget().getChildTabViewAt(1).performClick();
		idle();
		back(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		assertEquals("确认退出?", shadowOf(quit).getMessage().toString());
		// The orders screen stays current behind the dialog: BACK did not pop it.
		assertTrue(screen(main) instanceof OrderHistroyActivity);
	}

	@Test
	public void aPlacePickedOnTheMapReachesTheOrderingGroupAndOpensTheSearch() throws Exception {
		BrivaNexActivity main = launch();
		Activity group = main.getLocalActivityManager().getCurrentActivity();
		// The map command only starts MapActivity; its result is delivered by hand below.
		Intent map = click(screen(main), "在地图上选择位置");
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());

		LocationInfo place = new LocationInfo("人民大道200号", 31233000, 121476000);
		place.setCity(new City("上海"));
		// mEmbeddedID is read by reflection and dispatchActivityResult is called by its parameter
		// list, so either changing breaks this test.
		String who = ReflectionHelpers.getField(group, "mEmbeddedID");
		// delivered as the device delivers a result for an embedded activity: to the tab activity,
		// addressed to the group's id (Robolectric's receiveResult skips that address)
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, who), ClassParameter.from(int.class, 2),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().putExtra("location", place)),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		idle();
		// After the looper idles, the ordering group has opened the search with the delivered
		// place as its location extra.
		assertTrue(screen(main) instanceof SearchActivity);
		assertEquals("人民大道200号", ((LocationInfo) screen(main).getIntent().getSerializableExtra("location")).getAddress());
	}

	@Test
	public void theDialogStepsThroughTheOrders() throws Exception {
		ArrayList<OrderResult> orders = new ArrayList<OrderResult>();
		// Each row is id, realName, gender, shopName, processStatus. By the assertions, gender 0
		// shows 先生 and 1 女士; status 101 shows 未成功 and 100 已经成功.
		for (String[] o : new String[][] { { "1", "王", "0", "粥面世家", "101" }, { "2", "李", "1", "寿司屋", "100" } }) {
			OrderResult r = new OrderResult();
			r.setOrderId(o[0]);
			r.setRealName(o[1]);
			r.setGender(Integer.parseInt(o[2]));
			r.setShopName(o[3]);
			r.setProcessStatus(Integer.parseInt(o[4]));
			orders.add(r);
		}
		Activity dialog = Robolectric.buildActivity(OrderNotifyDialogActivity.class,
				new Intent().putExtra("orders", orders)).setup().get();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("王先生，您在粥面世家订购的外卖未成功。"));
		// On the first order the previous button is disabled; after next, on the last of the two,
		// the next button is.
		assertFalse(withText(dialog.getWindow().getDecorView(), "上一条").isEnabled());
		click(dialog, "下一条");
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("李女士，您在寿司屋订购的外卖已经成功。"));
		assertFalse(withText(dialog.getWindow().getDecorView(), "下一条").isEnabled());
		// Details start for the order now shown, id "2", and the dialog finishes.
		Intent detail = click(dialog, "查看详情");
		assertEquals("2", detail.getStringExtra("orderId"));
		assertTrue(dialog.isFinishing());
	}
}
