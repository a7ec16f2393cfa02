package com.brivanex.vo;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One page of the user's favourite shops (GET uri_user_shop_favority).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserShopFavoriteCollection {
	/**
	 * Null, not empty, when the answer has no items field; check before iterating.
	 */
	private List<UserShopFavorite> items;

	public List<UserShopFavorite> getItems() {
		return items;
	}

	public void setItems(List<UserShopFavorite> items) {
		this.items = items;
	}
}
