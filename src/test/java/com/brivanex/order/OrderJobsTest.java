/*
 * Robolectric tests of the order flow for shop 1001, against the local server with the user placed
 * by atPeoplesSquare. The main test walks order, confirm, submit and success, building each screen
 * from the intent the one before started. It then reads the stored order back from the server to
 * check its lines, address and delivery time, and hands RESULT_OK back by hand to show each screen
 * closing. The other tests cover an empty cart, categories that fail to load, a rejected mobile
 * number, deleting a saved address and the success screen's buttons.
 */
package com.brivanex.order;

import static com.brivanex.shops.Shops.http;
import static com.brivanex.shops.Shops.signUp;
import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static com.brivanex.shops.Shops.withText;
import static com.brivanex.order.Ordering.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivanex.BrivaNexActivity;
import com.brivanex.ConfirmOrderActivity;
import com.brivanex.OrderActivity;
import com.brivanex.OrderDetailActivity;
import com.brivanex.OrderSuccessActivity;
import com.brivanex.R;
import com.brivanex.SubmitOrderActivity;
import com.brivanex.remote.UserDeliveryService;
import com.brivanex.viewmodels.DeliveryTimeItem;
import com.brivanex.vo.UserDelivery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	@Before
	public void setUp() throws Exception {
		atPeoplesSquare();
	}

	/** The order form of 川味小馆, opened with the extras the shop page gives it. */
	static OrderActivity openOrder() throws Exception {
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("shopId", "1001")
				.putExtra("shopName", "川味小馆").putExtra("consumeTime", "40")).setup().get();
		// Waiting for a dish name means the category and product lists have arrived, so row
		// lookups below find their views.
		waitFor(() -> texts(root(order)).contains("宫保鸡丁"));
		return order;
	}

	/** The delivery form, opened with the extras the confirm screen gives it; waits for the addresses. */
	static SubmitOrderActivity openSubmit(Intent intent) throws Exception {
		SubmitOrderActivity submit = Robolectric.buildActivity(SubmitOrderActivity.class, intent).setup().get();
		// The add-address row appears once the address list has loaded, so callers can read
		// addresses and editor state right after this returns.
		waitFor(() -> texts(root(submit)).contains("+ 使用新的送餐地址"));
		return submit;
	}

	static Intent submitIntent() {
		return new Intent().putExtra("shopId", "1001").putExtra("shopName", "川味小馆").putExtra("consumeTime", "40");
	}

	static boolean editorShown(Activity a) {
		// tableLayout2 holds the address editor. isShown is false if it or any ancestor is hidden.
		return a.findViewById(R.id.tableLayout2).isShown();
	}

	/** Fills the open address editor: name, 先生, a district, street and mobile. */
	static void fillAddress(SubmitOrderActivity submit, String name, int district, String street, String mobile) {
		List<EditText> fields = new ArrayList<EditText>();
		// collect gathers EditTexts in layout order, so this relies on the editor laying out name,
		// street and mobile in that order.
		collect(submit.findViewById(R.id.tableLayout2), fields);
		fields.get(0).setText(name);
		fields.get(1).setText(street);
		fields.get(2).setText(mobile);
		// Tapping 先生 sets the gender that the server later records as 0.
		tap(submit, "先生");
		((Spinner) submit.findViewById(R.id.spinner1)).setSelection(district);
	}

	/**
	 * Pre-order, depth-first walk: a view is added before its children, so fields come out in the
	 * order they appear in the layout.
	 */
	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void aNewUsersOrderReachesTheServerWithItsLinesAddressAndTime() throws Exception {
		// signUp returns the new user name, which is later used to query the server's stored
		// orders.
		String user = signUp();
		OrderActivity order = openOrder();
		View plus = withText(row(root(order), "宫保鸡丁"), "+");
		plus.performClick();
		// Two clicks on the same + make quantity 2, the ×2 checked on the server's copy.
		plus.performClick();
		withText(row(root(order), "水煮鱼"), "+").performClick();
		// 104.0 = 2 × 28.0 + 48.0. Waiting for it ensures all three clicks were counted before
		// moving on.
		waitFor(() -> texts(root(order)).contains("104.0"));

		tap(order, "选好了");
		IntentForResult toConfirm = waitFor(() -> shadowOf(order).getNextStartedActivityForResult());
		ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, toConfirm.intent).setup().get();
		// Returns null until 水煮鱼 is listed, so the snapshot taken is of the fully priced screen.
		List<String> priced = waitFor(() -> texts(root(confirm)).contains("水煮鱼") ? texts(root(confirm)) : null);
		// Worked total: 104.0 + 4.0 + 5.0 = 113.0.
		assertTrue(priced.toString(), priced.containsAll(List.of("宫保鸡丁", "28.0", "2", "48.0", "1",
				"餐盒费:2.0元/份  ", "104.0", " 餐盒费:4.0", "5.0", "113.0")));

		tap(confirm, "确认，填写送餐信息");
		IntentForResult toSubmit = shadowOf(confirm).getNextStartedActivityForResult();
		SubmitOrderActivity submit = openSubmit(toSubmit.intent);
		// A new user has no saved address, so the editor starts open.
		assertTrue(editorShown(submit));
		// District index 4 is the one the server records as 静安区.
		fillAddress(submit, "王", 4, "南京东路200号", "13912345678");
		tap(submit, "保存");
		// Saving is done once the address shows in the list and the editor has closed.
		waitFor(() -> texts(root(submit)).contains("南京东路200号") && !editorShown(submit));

		Spinner times = (Spinner) submit.findViewById(R.id.spinner2);
		times.setSelection(2);
		// getTime is in minutes from now, and is used below to check the server's delivery time.
		DeliveryTimeItem time = (DeliveryTimeItem) times.getItemAtPosition(2);
		waitFor(() -> texts(times).contains(time.toString()));
		tap(submit, "提交订单");
		// Each poll takes one started intent. Intents to other screens are dropped and polling
		// continues, while the success screen's intent is returned.
		Intent success = waitFor(() -> {
			Intent i = shadowOf(submit).getNextStartedActivity();
			return i == null || i.getComponent().getClassName().equals(OrderSuccessActivity.class.getName()) ? i : null;
		});
		String orderId = success.getStringExtra("orderId");

		// The server's order list for this user is read, and its first entry should be the order
		// just placed.
		JSONObject sent = new JSONArray(http("GET", "_standin/orders?userName=" + user, null)).getJSONObject(0);
		assertEquals(orderId, sent.getString("orderId"));
		JSONArray lines = sent.getJSONObject("cart").getJSONArray("productItems");
		assertEquals("宫保鸡丁×2 水煮鱼×1", lines.getJSONObject(0).getString("productName") + "×"
				+ lines.getJSONObject(0).getInt("quantity") + " " + lines.getJSONObject(1).getString("productName")
				+ "×" + lines.getJSONObject(1).getInt("quantity"));
		JSONObject to = sent.getJSONObject("delivery");
		assertEquals("王 0 静安区 南京东路200号 13912345678", to.getString("realName") + " " + to.getInt("gender") + " "
				+ to.getJSONObject("district").getString("name") + " " + to.getString("streetAddress") + " "
				+ to.getString("mobilePhoneNumber"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// deliveryTime must be createTime plus the chosen minutes, both in minutes precision. For
		// example, a 12:00 order with 70 minutes gives 13:10.
		assertEquals(f.format(f.parse(sent.getString("createTime")).getTime() + time.getTime() * 60000L),
				sent.getString("deliveryTime"));

		// success closes the submit, confirm and order screens in turn and empties the local cart
		assertTrue(submit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
		// Results are handed back by hand, because separately built activities do not deliver them
		// to each other.
		shadowOf(confirm).receiveResult(toSubmit.intent, Activity.RESULT_OK, null);
		assertTrue(confirm.isFinishing());
		shadowOf(order).receiveResult(toConfirm.intent, Activity.RESULT_OK, null);
		assertTrue(order.isFinishing());
		// The local cart for shop 1001 must be empty once the order has gone through.
		assertTrue(app().getLocalShoppingCarService().GetProducts(1001).isEmpty());

		OrderSuccessActivity done = Robolectric.buildActivity(OrderSuccessActivity.class, success).setup().get();
		assertTrue(texts(root(done)).contains(orderId));
	}

	@Test
	public void anEmptyCartShowsItsMessage() throws Exception {
		OrderActivity order = openOrder();
		tap(order, "选好了");
		// With nothing added, tapping 选好了 only shows this toast.
		waitFor(() -> "您还未选择产品".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(order).getNextStartedActivityForResult());
	}

	@Test
	public void aShopWhoseCategoriesFailToLoadSaysSoAndLeavesTheScreenFree() throws Exception {
		// Shop 9999 makes the category request fail, so only the toast and the dialog state are
		// observable.
		Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("shopId", "9999")
				.putExtra("shopName", "已关闭的店").putExtra("consumeTime", "40")).setup();
		waitFor(() -> "加载分类失败..".equals(ShadowToast.getTextOfLatestToast()));
		// Whatever dialog was shown while loading must be dismissed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anAddressWithABadMobileNumberShowsTheValidatorsMessage() throws Exception {
		signUp();
		SubmitOrderActivity submit = openSubmit(submitIntent());
		// 12345678901 fails the mobile-number check, so saving must not reach the server.
		fillAddress(submit, "李", 0, "西藏中路1号", "12345678901");
		tap(submit, "保存");

		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		// After the rejection the editor stays open for correction.
		waitFor(() -> editorShown(submit));
		// The server keeps no address, checked through a separate UserDeliveryService.
		assertTrue(new UserDeliveryService(app()).GetUserDeliveryList().isEmpty());
	}

	@Test
	public void aLongPressedAddressIsDeletedAndTheEditorOpens() throws Exception {
		signUp();
		UserDelivery saved = new UserDelivery();
		saved.setRealName("赵");
		// Gender 1 and district 10012 are shown as 女士 and 徐汇区 in the check below.
		saved.setGender(1);
		saved.setDistrictId(10012);
		saved.setStreetAddress("漕溪北路1号");
		saved.setMobilePhoneNumber("13800000002");
		new UserDeliveryService(app()).SaveUserDelivery(saved);
		SubmitOrderActivity submit = openSubmit(submitIntent());
		assertTrue(texts(root(submit)).containsAll(List.of("赵女士", "徐汇区", "漕溪北路1号")));

		ListView list = (ListView) submit.findViewById(R.id.delivery_listview);
		// The long-click listener is called directly with the row view, position 0 and id 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row(root(submit), "漕溪北路1号"), 0, 0);
		// The positive button confirms the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// With its only address gone, the screen shows the editor again.
		waitFor(() -> editorShown(submit) && !texts(root(submit)).contains("漕溪北路1号"));
		assertTrue(new UserDeliveryService(app()).GetUserDeliveryList().isEmpty());
	}

	@Test
	public void theSuccessScreenOpensTheOrderOrGoesHome() throws Exception {
		Intent given = new Intent().putExtra("orderId", "2612130042");
		OrderSuccessActivity success = Robolectric.buildActivity(OrderSuccessActivity.class, given).setup().get();
		assertTrue(texts(root(success)).containsAll(List.of("订单已提交", "2612130042")));
		tap(success, "查看订单");
		// 查看订单 opens the detail screen for the same order id and closes the success screen.
		Intent detail = shadowOf(success).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2612130042", detail.getStringExtra("orderId"));
		assertTrue(success.isFinishing());

		OrderSuccessActivity again = Robolectric.buildActivity(OrderSuccessActivity.class, given).setup().get();
		tap(again, "返回首页");
		Intent home = shadowOf(again).getNextStartedActivity();
		assertEquals(BrivaNexActivity.class.getName(), home.getComponent().getClassName());
		// Masking with FLAG_ACTIVITY_CLEAR_TOP checks that the flag is set, whatever other flags
		// are present.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(again.isFinishing());
	}
}
