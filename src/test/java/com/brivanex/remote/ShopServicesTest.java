package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivanex.BrivaNexApplication;
import com.brivanex.rest.YWMRestClientException;
import com.brivanex.viewmodels.PagingResult;
import com.brivanex.viewmodels.ProductItem;
import com.brivanex.viewmodels.ShopSearchItem;
import com.brivanex.vo.Category;
import com.brivanex.vo.Shop;
import com.brivanex.vo.ShopCall;

@RunWith(RobolectricTestRunner.class)
public class ShopServicesTest {
	private static final double X = LON / 1e6, Y = LAT / 1e6;

	private static List<Integer> ids(PagingResult<ShopSearchItem> r) {
		List<Integer> l = new ArrayList<Integer>();
		for (ShopSearchItem i : r.Items) {
			l.add(i.ShopId);
		}
		return l;
	}

	@Test
	public void searchesNearAPointSortedAndPaged() throws Exception {
		ShopSearchService s = new ShopSearchService(app());
		PagingResult<ShopSearchItem> page1 = s.GetList(1, 2, "上海", 3, X, Y, null);
		assertEquals(5, page1.Total);
		assertEquals(Arrays.asList(1005, 1001), ids(page1));
		assertEquals(361, page1.Items[1].Distance.get().intValue());
		assertEquals(Arrays.asList(1002, 1003), ids(s.GetList(2, 2, "上海", 3, X, Y, null)));
		assertEquals(Arrays.asList(1004), ids(s.GetList(3, 2, "上海", 3, X, Y, null)));
		assertEquals(Arrays.asList(1002, 1001, 1003, 1004, 1005), ids(s.GetList(1, 10, "上海", 1, X, Y, null)));
		assertEquals(Arrays.asList(1003, 1001, 1004, 1002, 1005), ids(s.GetList(1, 10, "上海", 2, X, Y, null)));
		// a keyword matches shop or dish names
		assertEquals(Arrays.asList(1001), ids(s.GetList(1, 10, "上海", 3, X, Y, "水煮鱼")));
		// a city known only by name lists its phone-order (lite) shops
		PagingResult<ShopSearchItem> beijing = s.GetList(1, 10, "北京", 3, 0, 0, null);
		assertEquals(Arrays.asList(2001, 2002), ids(beijing));
		assertTrue(beijing.Items[0].IsLite.get());
		assertEquals("10:00-21:00", beijing.Items[0].ServiceTimeDesc.get());
	}

	@Test
	public void shopDetailTellsRangeAndServiceTime() throws Exception {
		ShopService s = new ShopService(app());
		Shop pizza = s.GetShopInfo(1003, here());
		assertTrue(pizza.isInDeliveryRange());
		assertEquals(0, pizza.getStatus());
		assertEquals(50, pizza.getLimitPrice(), 0);
		assertEquals("包装费", pizza.getExtraCharges()[0].getName());
		assertFalse(s.GetShopInfo(1004, here()).isInDeliveryRange());
		assertFalse(s.GetShopInfo(1003, null).isInDeliveryRange());
		assertEquals(1, s.GetShopInfo(1005, here()).getStatus());
		Shop lite = s.GetShopInfo(2001, null);
		assertTrue(lite.isLite());
		assertEquals("010-65000001", lite.getPhoneNumber());
		try {
			s.GetShopInfo(9999, here());
			fail();
		} catch (YWMRestClientException e) {
			assertFalse(e.isCanRetry());
		}
	}

	@Test
	public void menuHasCategoriesAndPricedProducts() throws Exception {
		ShopProductService s = new ShopProductService(app());
		List<Category> categories = s.GetProductCategoryList(1001);
		assertEquals(3, categories.size());
		assertEquals("热菜", categories.get(0).getName());
		PagingResult<ProductItem> hot = s.GetProducts(1001, 1, 2, categories.get(0).getId());
		assertEquals(3, hot.Total);
		assertEquals("水煮鱼", hot.Items[1].Name.get());
		assertEquals(50f, hot.Items[1].TotalPrice, 0.001f); // 48 + box 2
		PagingResult<ProductItem> all = s.GetProducts(1002, 1, 15, 0);
		assertEquals(5, all.Total);
		assertFalse(all.Items[4].IsInServiceTime.get());
		assertTrue(all.Items[0].IsInServiceTime.get());
	}

	@Test
	public void shopCallIsLogged() throws Exception {
		BrivaNexApplication app = app();
		String mobile = mobile();
		ShopCall call = new ShopCall();
		call.setCityName("北京");
		call.setMobilePhoneNumber(mobile);
		assertTrue(new ShopCallService(app).Submit(2001, call));
		assertTrue(http(API + "_standin/shopcalls?shopId=2001", null).contains(mobile));
	}
}
