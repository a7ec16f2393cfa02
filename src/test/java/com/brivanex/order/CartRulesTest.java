/*
 * Robolectric tests of cart pricing for shop 1003, run against the local server after
 * atPeoplesSquare and signUp give each test a place and an account. openPizza opens the order
 * screen with the extras it reads and waits for the menu to load. Each test then adds one item and
 * taps 选好了. It checks either the priced confirm screen, or that a toast shows and no screen
 * starts.
 */
package com.brivanex.order;

import static com.brivanex.shops.Shops.signUp;
import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static com.brivanex.shops.Shops.withText;
import static com.brivanex.order.Ordering.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.brivanex.ConfirmOrderActivity;
import com.brivanex.OrderActivity;
import com.brivanex.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The cart as 披萨工坊 prices it: a ×0.9 discount, a 3元 packing charge, a 50元 minimum order. */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {

	@Before
	public void setUp() throws Exception {
		atPeoplesSquare();
		signUp();
	}

	static OrderActivity openPizza() throws Exception {
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("shopId", "1003")
				.putExtra("shopName", "披萨工坊").putExtra("consumeTime", "50")).setup().get();
		// The menu loads from the server after setup, so tests must not tap rows before this dish
		// is listed.
		waitFor(() -> texts(root(order)).contains("玛格丽特披萨"));
		return order;
	}

	@Test
	public void theDiscountAndTheShopsChargeArePricedOnTheConfirmScreen() throws Exception {
		OrderActivity order = openPizza();
		withText(row(root(order), "玛格丽特披萨"), "+").performClick();
		tap(order, "选好了");
		IntentForResult toConfirm = waitFor(() -> shadowOf(order).getNextStartedActivityForResult());
		ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, toConfirm.intent).setup().get();
		List<String> priced = texts(root(confirm));
		// Worked numbers: 58.0 × 0.9 = 52.2, and 52.2 + 3.0 + 8.0 = 63.2, the total shown.
		assertTrue(priced.toString(), priced.containsAll(List.of("披萨工坊订餐", "58.0×0.9", " 包装费:3.0", "8.0", "63.2")));
	}

	@Test
	public void aCartBelowTheMinimumShowsTheServersMessage() throws Exception {
		OrderActivity order = openPizza();
		Spinner categories = (Spinner) order.findViewById(R.id.spinner1);
		// Category index 3 lists 可乐 but not the pizza. The wait below makes sure the list has
		// changed before its + is tapped.
		categories.setSelection(3);
		waitFor(() -> texts(root(order)).contains("可乐") && !texts(root(order)).contains("玛格丽特披萨"));
		withText(row(root(order), "可乐"), "+").performClick();
		tap(order, "选好了");

		waitFor(() -> "未达到起送金额50.0元".equals(ShadowToast.getTextOfLatestToast()));
		// No started-for-result intent means the confirm screen was never opened.
		assertNull(shadowOf(order).getNextStartedActivityForResult());
	}
}
