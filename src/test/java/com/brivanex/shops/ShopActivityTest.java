/*
 * Opens the shop page for shops at a set place and checks what it shows and what its buttons start
 * or send. setUp starts the server and sets the place with at; open builds the page from a shop id
 * and waits until the shop name appears, since the details arrive after setup; tap clicks by
 * visible text. Tests needing a user call signIn first, and api reads server state back to confirm
 * a favourite or a call log.
 */
package com.brivanex.shops;

import static com.brivanex.shops.Shops.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivanex.OrderActivity;
import com.brivanex.R;
import com.brivanex.ShopActivity;
import com.brivanex.ShopReviewsActivity;
import com.brivanex.SignInActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		// Each test starts at peoplesSquare; one needing another city calls at again before open.
		at(peoplesSquare());
	}

	/** Opens the shop page as a search row does and waits for its details. */
	static ShopActivity open(String id, String name) throws Exception {
		// The id extra is the only input the page gets, as from a search row.
		final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		waitFor(() -> texts(shop.getWindow().getDecorView()).contains(name));
		return shop;
	}

	static void tap(ShopActivity shop, String label) {
		// A label that is not on screen surfaces as a NullPointerException from this click.
		withText(shop.getWindow().getDecorView(), label).performClick();
	}

	@Test
	public void theShopShowsItsDetailsAndLogo() throws Exception {
		final ShopActivity shop = open("1001", "川味小馆");
		final ImageView logo = (ImageView) shop.findViewById(R.id.logo);
		// The logo arrives separately from the text, so the test waits for a bitmap drawable.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);

		List<String> t = texts(shop.getWindow().getDecorView());
		assertTrue(t.toString(), t.containsAll(List.of("川味小馆", "我在:人民广场", "满50元送可乐一罐",
				"黄浦区南京西路100号", "正宗川菜，麻辣鲜香", "146", "40", "5元", "20元", "其他费用:无")));
		// Index 0 means the shop name is the first text in the window.
		assertTrue(t.toString(), t.indexOf("川味小馆") == 0); // the page's own header, no title bar above it
	}

	@Test
	public void signedInTheShopIsAddedToFavourites() throws Exception {
		String token = signIn();
		ShopActivity shop = open("1003", "披萨工坊");
		tap(shop, "收藏");

		// The favourite is confirmed by the toast and again by the user's favourites at the server
		// holding shopId 1003.
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(api("user/favorites?pageIndex=1&pageSize=30", token).contains("\"shopId\":1003"));
	}

	@Test
	public void theOrderButtonRefusesWhileTheShopIsClosed() throws Exception {
		signIn();
		ShopActivity shop = open("1005", "深夜食堂");
		tap(shop, "我要订餐");

		// A closed shop only toasts and starts no activity.
		assertEquals("店铺暂时不在服务时间..", ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(shop).getNextStartedActivity());
	}

	@Test
	public void theOrderButtonAsksToSignInFirstRefusesOutOfRangeElseOpensTheOrderForm() throws Exception {
		// Signed out, the order button starts sign-in. Signed in, shop 1006 is out of range for
		// the place and only toasts. The page opened first, still the same activity, then opens
		// OrderActivity with shopId, shopName and consumeTime 40, the value shown among its
		// details.
		ShopActivity open = open("1001", "川味小馆");
		tap(open, "我要订餐");
		assertEquals(SignInActivity.class.getName(), Shadows.shadowOf(open).getNextStartedActivity().getComponent().getClassName());

		signIn();
		ShopActivity far = open("1006", "浦东烧烤");
		tap(far, "我要订餐");
		assertEquals("该店铺不能送达您所在的位置，请重新选择地点", ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(far).getNextStartedActivity());

		tap(open, "我要订餐");
		Intent order = Shadows.shadowOf(open).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("1001", order.getStringExtra("shopId"));
		assertEquals("川味小馆", order.getStringExtra("shopName"));
		assertEquals("40", order.getStringExtra("consumeTime"));
	}

	@Test
	public void theCallDialsThePhoneShopAndSendsTheCallLog() throws Exception {
		// at runs again before open, so 北京 is the place; the server's call log for shop 2002 must
		// record that city name.
		at(place("北京", "王府井", 39.9140, 116.4110));
		ShopActivity shop = open("2002", "胡同饺子");
		tap(shop, "电话订餐");

		Intent call = Shadows.shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-65000002", call.getDataString());
		assertTrue(api("_standin/shopcalls?shopId=2002", null).contains("\"cityName\":\"北京\""));
	}

	@Test
	public void theReviewsShowTheShopsReviewPage() throws Exception {
		ShopActivity shop = open("1001", "川味小馆");
		tap(shop, "点评");
		Intent intent = Shadows.shadowOf(shop).getNextStartedActivity();
		assertEquals(ShopReviewsActivity.class.getName(), intent.getComponent().getClassName());

		// The review page loads by shop id into a WebView, child 0 of webViewContent, and shows
		// the shop name.
		ShopReviewsActivity reviews = Robolectric.buildActivity(ShopReviewsActivity.class, intent).setup().get();
		WebView web = (WebView) ((RelativeLayout) reviews.findViewById(R.id.webViewContent)).getChildAt(0);
		assertEquals("http://m.takeout.example/shop/reviews/1001", Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(texts(reviews.getWindow().getDecorView()).contains("川味小馆"));
	}
}
