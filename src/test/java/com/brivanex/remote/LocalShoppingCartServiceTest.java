/*
 * Checks LocalShoppingCartService on a fresh instance. SetProduct takes a shop id, product id,
 * quantity and price. It keeps one line per shop and product, a later call replaces the quantity,
 * and quantity 0 removes the line.
 */
package com.brivanex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivanex.vo.LocalShoppingCartProductItem;

@RunWith(RobolectricTestRunner.class)
public class LocalShoppingCartServiceTest {
	private LocalShoppingCartService cart;

	@Before
	public void setUp() {
		cart = new LocalShoppingCartService(RuntimeEnvironment.getApplication());
		// Init runs before any other call on the new service.
		cart.Init();
	}

	@Test
	public void keepsProductsPerShopAndRemovesAtZero() {
		assertTrue(cart.SetProduct(7, 101, 2, 12.5f));
		assertTrue(cart.SetProduct(7, 102, 1, 3f));
		assertTrue(cart.SetProduct(8, 201, 4, 1f));
		// Setting product 101 again replaces quantity 2 with 3 rather than adding, which is why 3
		// is expected below.
		assertTrue(cart.SetProduct(7, 101, 3, 12.5f));
		// Quantity 0 removes product 102, leaving one line for shop 7.
		assertTrue(cart.SetProduct(7, 102, 0, 3f));

		List<LocalShoppingCartProductItem> items = cart.GetProducts(7);
		// Shop 8's item is not returned for shop 7.
		assertEquals(1, items.size());
		assertEquals(101, items.get(0).getProductId());
		assertEquals(3, items.get(0).getQuantity());
		assertEquals(12.5f, items.get(0).getPrice(), 0f);
		assertEquals(7, items.get(0).getShopId());

		cart.Clear();
		// Clear empties every shop, shop 8 included.
		assertEquals(0, cart.GetProducts(8).size());
	}
}
