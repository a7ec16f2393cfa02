/*
 * Serializable bean for the cart as the server priced it: product subtotal, discount rate,
 * delivery fee, total, cart-level extra charges and the priced lines. Every nested type is
 * Serializable, so the whole cart travels as one intent extra.
 */
package com.brivanex.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The cart as the server priced it (POST uri_shopping_car), handed on to the confirm screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShoppingCart implements Serializable {
	private static final long serialVersionUID = 6064939371869404620L;

	private float totalProductAmount;
	/**
	 * Stored as received; nothing here applies it to an amount.
	 */
	private float discountRate;
	private float deliveryExpense;
	/**
	 * Taken from the server as is; the client does not recompute it from the other fields.
	 */
	private float totalAmount;
	/**
	 * Charges for the cart as a whole, separate from each line's own charges. Null when the JSON
	 * omits them.
	 */
	private ExtraCharge[] extraCharges;
	/**
	 * Serializable elements are required so that the cart can go in an intent extra.
	 */
	private ShoppingCartProductItem[] productItems;

	public float getTotalProductAmount() {
		return totalProductAmount;
	}

	public void setTotalProductAmount(float totalProductAmount) {
		this.totalProductAmount = totalProductAmount;
	}

	public float getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(float discountRate) {
		this.discountRate = discountRate;
	}

	public float getDeliveryExpense() {
		return deliveryExpense;
	}

	public void setDeliveryExpense(float deliveryExpense) {
		this.deliveryExpense = deliveryExpense;
	}

	public float getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(float totalAmount) {
		this.totalAmount = totalAmount;
	}

	public ExtraCharge[] getExtraCharges() {
		return extraCharges;
	}

	public void setExtraCharges(ExtraCharge[] extraCharges) {
		this.extraCharges = extraCharges;
	}

	public ShoppingCartProductItem[] getProductItems() {
		return productItems;
	}

	public void setProductItems(ShoppingCartProductItem[] productItems) {
		this.productItems = productItems;
	}
}
