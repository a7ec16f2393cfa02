package com.brivanex.shops;

import static com.brivanex.shops.Shops.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivanex.R;
import com.brivanex.ShopActivity;
import com.brivanex.ShopMenuActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShopMenuActivityTest {

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		// place stores the coordinates as whole micro-degrees, so 39.9140 becomes 39914000 and
		// 116.4110 becomes 116411000.
		at(place("北京", "王府井", 39.9140, 116.4110));
	}

	/** Opens the phone-order menu from the shop page, as its 菜单 button does. */
	static ShopMenuActivity openMenu(String id, String name, String firstProduct) throws Exception {
		// Going through ShopActivity gives the menu exactly the intent the shop page builds,
		// instead of extras written by hand.
		ShopActivity shop = ShopActivityTest.open(id, name);
		ShopActivityTest.tap(shop, "菜单");
		Intent intent = Shadows.shadowOf(shop).getNextStartedActivity();
		// Checked before building, so a wrong target fails here rather than inside buildActivity.
		assertEquals(ShopMenuActivity.class.getName(), intent.getComponent().getClassName());
		final ShopMenuActivity menu = Robolectric.buildActivity(ShopMenuActivity.class, intent).setup().get();
		// Until firstProduct is on screen the product list may still be empty, and clicks on + or
		// - would find nothing.
		waitFor(() -> texts(root(menu)).contains(firstProduct));
		return menu;
	}

	static View root(ShopMenuActivity menu) {
		return menu.getWindow().getDecorView();
	}

	@Test
	public void plusAndMinusChangeTheTotals() throws Exception {
		ShopMenuActivity menu = openMenu("2002", "胡同饺子", "猪肉白菜饺子");
		// withText returns the first visible match in layout order, so this is the + of the first
		// row shown.
		View plus = withText(root(menu), "+");
		plus.performClick();
		plus.performClick();
		// Two taps give 36.0 and one tap back gives 18.0, so each unit of this product adds 18.0
		// to the total.
		waitFor(() -> texts(root(menu)).contains("36.0"));
		// The total line is made of separate TextViews, "共", the count and "份  合计:", so each is
		// matched on its own.
		assertTrue(texts(root(menu)).containsAll(List.of("共", "2", "份  合计:")));

		withText(root(menu), "-").performClick();
		waitFor(() -> texts(root(menu)).contains("18.0"));
		assertTrue(texts(root(menu)).contains("1"));
	}

	@Test
	public void aCategoryShowsOnlyItsProducts() throws Exception {
		final ShopMenuActivity menu = openMenu("2001", "京味面馆", "卤煮火烧");
		assertTrue(texts(root(menu)).contains("炸酱面"));

		Spinner categories = (Spinner) menu.findViewById(R.id.spinner1);
		// Guards the index used below: position 2 must be the 小吃 category, or setSelection(2)
		// would test another one.
		assertEquals("小吃", categories.getItemAtPosition(2).toString());
		categories.setSelection(2);
		// The probe waits for 炸酱面 to go because 卤煮火烧 is already visible before filtering; openMenu
		// waited for it.
		waitFor(() -> !texts(root(menu)).contains("炸酱面"));
		assertTrue(texts(root(menu)).contains("卤煮火烧"));
	}

	@Test
	public void theCallDialsTheShopAndSendsTheCallLog() throws Exception {
		ShopMenuActivity menu = openMenu("2001", "京味面馆", "炸酱面");
		withText(root(menu), "电话订餐").performClick();

		Intent call = Shadows.shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-65000001", call.getDataString());
		// api throws on an error status, so the probe only passes once the server's call log for
		// shop 2001 holds the city set in setUp.
		waitFor(() -> api("_standin/shopcalls?shopId=2001", null).contains("\"cityName\":\"北京\""));
	}

	/** The background of the list row showing text. */
	static int rowColour(ShopMenuActivity menu, String text) {
		View v = withText(root(menu), text);
		// Climbs from the matching TextView until its parent is the ListView, so v ends as the
		// whole row whose background carries the colour.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void aProductOutOfServiceTimeIsShownDisabled() throws Exception {
		// 粥面世家 sells 油条 at no time of day
		Intent intent = new Intent().putExtra("shopId", "1002").putExtra("shopName", "粥面世家")
				.putExtra("phoneNumber", "021-63000002");
		// Built without the shop page, with the shop id, name and phone number the menu reads from
		// its intent.
		final ShopMenuActivity menu = Robolectric.buildActivity(ShopMenuActivity.class, intent).setup().get();
		waitFor(() -> texts(root(menu)).contains("白粥"));
		// A product on sale now has a white row, 0xFFFFFFFF; the out-of-service 油条 below gets
		// grey, 0xFFDDDDDD.
		assertEquals(0xFFFFFFFF, rowColour(menu, "白粥"));

		((Spinner) menu.findViewById(R.id.spinner1)).setSelection(3);
		waitFor(() -> texts(root(menu)).contains("油条"));
		assertEquals(0xFFDDDDDD, rowColour(menu, "油条"));
	}

	@Test
	public void openingAMenuEmptiesTheCart() throws Exception {
		ShopMenuActivity first = openMenu("2002", "胡同饺子", "猪肉白菜饺子");
		withText(root(first), "+").performClick();
		// The cart is keyed by the numeric shop id, so 2002 here matches the "2002" given to
		// openMenu.
		assertFalse(app().getLocalShoppingCarService().GetProducts(2002).isEmpty());

		ShopMenuActivity again = openMenu("2002", "胡同饺子", "猪肉白菜饺子");
		assertTrue(app().getLocalShoppingCarService().GetProducts(2002).isEmpty());
		// After reopening, the total shows 0.0, which matches the cart service now holding nothing
		// for 2002.
		assertTrue(texts(root(again)).contains("0.0"));
	}
}
