package com.brivanex.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A named extra charge (e.g. a lunch box), per shop order or per product unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraCharge implements Serializable {
	private static final long serialVersionUID = -5402934911046245471L;

	private String name;
	/**
	 * Amount of one charge; it applies per order in ShoppingCart and per unit in
	 * ShoppingCartProductItem.
	 */
	private float expense;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getExpense() {
		return expense;
	}

	public void setExpense(float expense) {
		this.expense = expense;
	}
}
