/*
 * Plain bean for one cart line stored on the device, keyed by product and shop, with its quantity
 * and price.
 */
package com.brivanex.vo;

/**
 * A product row of the cart kept on the device (table shopping_cart).
 */
public class LocalShoppingCartProductItem {
	/**
	 * All fields are 0 until set, and no constructor or setter checks them.
	 */
	private int productId;
	private int shopId;
	private int quantity;
	private float price;

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}
}
