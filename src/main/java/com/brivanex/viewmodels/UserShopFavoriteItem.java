/*
 * Wraps a favourite record for binding and copies its name and address into observables.
 */
package com.brivanex.viewmodels;

import com.brivanex.vo.UserShopFavorite;

import gueei.binding.observables.StringObservable;

/**
 * A row of the favourites list (layout shop_favorite_item): the shop's name and address.
 */
public class UserShopFavoriteItem {
	public StringObservable ShopName = new StringObservable();
	public StringObservable StreetAddress = new StringObservable();

	/**
	 * Kept whole for getUserShopFavorite. The observables are copied only once, so they do not
	 * follow later changes to this object.
	 */
	private UserShopFavorite userShopFavorite;

	public UserShopFavoriteItem(UserShopFavorite userShopFavorite) {
		this.userShopFavorite = userShopFavorite;
		ShopName.set(userShopFavorite.getShopName());
		StreetAddress.set(userShopFavorite.getStreetAddress());
	}

	public UserShopFavorite getUserShopFavorite() {
		return userShopFavorite;
	}
}
