/*
 * A Jackson bean for one entry of the favourite-shop list, filled through its setters with unknown
 * properties ignored. Fields missing from the JSON keep their defaults: 0 for the ints and null
 * for the strings.
 */
package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A shop the user keeps as a favourite; id is the favourite's own id (used to delete it).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserShopFavorite {
	private int id;
	private int shopId;
	private String shopName;
	private String streetAddress;
	private String logoFileKey;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getLogoFileKey() {
		return logoFileKey;
	}

	public void setLogoFileKey(String logoFileKey) {
		this.logoFileKey = logoFileKey;
	}
}
