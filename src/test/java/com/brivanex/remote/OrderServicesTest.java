package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.LocalShoppingCartProductItem;
import com.brivanex.vo.OrderResult;
import com.brivanex.vo.OrderSubmitData;
import com.brivanex.vo.ShoppingCart;
import com.brivanex.vo.UserDelivery;
import com.brivanex.vo.UserDeliveryCollection;

@RunWith(RobolectricTestRunner.class)
public class OrderServicesTest {

	private static List<LocalShoppingCartProductItem> lines(int... idQty) {
		List<LocalShoppingCartProductItem> l = new ArrayList<LocalShoppingCartProductItem>();
		for (int i = 0; i < idQty.length; i += 2) {
			LocalShoppingCartProductItem item = new LocalShoppingCartProductItem();
			item.setProductId(idQty[i]);
			item.setQuantity(idQty[i + 1]);
			l.add(item);
		}
		return l;
	}

	private static String error(ShoppingCartService carts, int shopId, List<LocalShoppingCartProductItem> lines) {
		try {
			carts.SetShoppingCar(shopId, lines, here());
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void cartIsPricedFromTheMenu() throws Exception {
		BrivaNexApplication app = app();
		signUp(app.getUserService(), mobile());
		ShoppingCartService carts = new ShoppingCartService(app);
		ShoppingCart cart = carts.SetShoppingCar(1003, lines(10031, 1, 10034, 2), here());
		assertEquals(82f, cart.getTotalProductAmount(), 0.001f);
		assertEquals(0.9f, cart.getDiscountRate(), 0.001f);
		assertEquals(8f, cart.getDeliveryExpense(), 0.001f);
		assertEquals(84.8f, cart.getTotalAmount(), 0.001f); // 82 x 0.9 + packing 3 + delivery 8
		assertEquals("薯条", cart.getProductItems()[1].getProductName());
		// per-unit box charges add up by quantity
		cart = carts.SetShoppingCar(1001, lines(10011, 2, 10015, 1), here());
		assertEquals("餐盒费", cart.getExtraCharges()[0].getName());
		assertEquals(2f, cart.getExtraCharges()[0].getExpense(), 0.001f);
		assertEquals(73f, cart.getTotalAmount(), 0.001f); // 66 + 2 + 5
		assertEquals("未达到起送金额50.0元", error(carts, 1003, lines(10035, 1)));
		assertEquals("该店铺不能送达您的位置", error(carts, 1004, lines(10042, 2)));
		assertEquals("油条现在不供应", error(carts, 1002, lines(10021, 2, 10025, 1)));
	}

	@Test
	public void submitsAnOrderAndSeesItsStatusChange() throws Exception {
		BrivaNexApplication app = app();
		String name = signUp(app.getUserService(), mobile());
		UserDeliveryService addresses = new UserDeliveryService(app);
		UserDelivery d = new UserDelivery();
		d.setRealName("李");
		d.setGender(1);
		d.setDistrictId(10012);
		d.setStreetAddress("漕溪北路1号");
		d.setMobilePhoneNumber("13912345678");
		d.setIsDefault(true);
		assertTrue(addresses.SaveUserDelivery(d));
		UserDeliveryCollection list = addresses.GetUserDeliveryList();
		assertEquals("徐汇区", list.get(0).getDistrict().getName());

		new ShoppingCartService(app).SetShoppingCar(1001, lines(10012, 1), here());
		OrderSubmitData data = new OrderSubmitData();
		data.setUserDeliveryId(list.get(0).getId());
		data.setDemandDeliveryTime(60);
		data.setOrderOrigin(2000);
		data.setOtherDemands(Arrays.asList("带发票"));
		data.setDemand("少辣");
		OrderService orders = new OrderService(app);
		String orderId = orders.Submit(1001, here(), data).getOrderId();
		assertNotNull(orderId);
		String stored = http(API + "_standin/orders?userName=" + name, null);
		assertTrue(stored.contains("漕溪北路1号") && stored.contains("带发票") && stored.contains("少辣"));
		try {
			orders.Submit(1001, here(), data); // the cart went with the order
			fail();
		} catch (Exception e) {
			assertEquals("购物车是空的", e.getMessage());
		}

		Collection<OrderResult> today = orders.GetOrdersByToday();
		assertEquals(1, today.size());
		OrderResult o = today.iterator().next();
		assertEquals("川味小馆", o.getShopName());
		assertEquals("李", o.getRealName());
		assertEquals(0, o.getProcessStatus());
		OrderStatusCheckService check = new OrderStatusCheckService(app);
		check.Init();
		assertTrue(check.CheckOrderStatusChange(today).isEmpty());
		http(API + "_standin/orders/" + orderId + "/status", "processStatus=100&processCustomerPrompt=ok");
		ArrayList<OrderResult> changed = check.CheckOrderStatusChange(orders.GetOrdersByToday());
		assertEquals(100, changed.get(0).getProcessStatus());
		assertTrue(check.CheckOrderStatusChange(orders.GetOrdersByToday()).isEmpty());

		assertTrue(addresses.Delete(list.get(0).getId()));
		assertTrue(addresses.GetUserDeliveryList().isEmpty());
	}
}
