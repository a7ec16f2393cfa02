/*
 * Serializable line of the server-priced cart: product id and name, unit price, quantity and the
 * line's extra charges. Jackson fills it and ignores unknown properties.
 */
package com.brivanex.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A priced line of the server's cart.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShoppingCartProductItem implements Serializable {
	private static final long serialVersionUID = 1317043187524035127L;

	private int productId;
	private String productName;
	/**
	 * No line total is stored. When one is needed it is unitPrice × quantity, for example 12.5 × 2
	 * = 25.0.
	 */
	private float unitPrice;
	private int quantity;
	/**
	 * Charges for this line only, distinct from the cart-wide ones. Null when the JSON omits them.
	 */
	private ExtraCharge[] extraCharges;

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public float getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(float unitPrice) {
		this.unitPrice = unitPrice;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ExtraCharge[] getExtraCharges() {
		return extraCharges;
	}

	public void setExtraCharges(ExtraCharge[] extraCharges) {
		this.extraCharges = extraCharges;
	}
}
