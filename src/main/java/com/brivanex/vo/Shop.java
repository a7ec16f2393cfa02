/*
 * Plain mutable bean describing a shop: identity, display text, prices, scores, flags and extra
 * charges, with no logic beyond getters and setters. Unset numbers read as zero, flags as false
 * and references as null.
 */
package com.brivanex.vo;

public class Shop {

	private int shopId;
	private String shopName;
	private String logoFileKey;
	/**
	 * Money and distance are doubles, so sums built from them can pick up binary rounding error.
	 */
	private double expense;
	private double distance;
	private double personAvgCost;

	/**
	 * Fields named isX get the accessors isX and setX, so the JavaBeans property names are
	 * activity, lite and locked, not isActivity.
	 */
	private boolean isActivity;
	private boolean isLite;
	private boolean isLocked;

	private String shopDesc;
	private String streetAddress;
	private double avgTasteScore;

	/**
	 * Status is a raw int that is stored as given; any value is accepted.
	 */
	private int status;
	private String activityDesc;
	private String serviceTimeDesc;
	private int consumeTime;

	private double limitPrice;

	/**
	 * The array is stored and returned as given, not copied, so callers share it with this shop.
	 */
	private ExtraCharge[] extraCharges;
	private boolean inDeliveryRange;

	/**
	 * The phone number is kept as a string, with no format checks.
	 */
	private String phoneNumber;

	
	public ExtraCharge[] getExtraCharges() {
		return extraCharges;
	}

	public void setExtraCharges(ExtraCharge[] extraCharges) {
		this.extraCharges = extraCharges;
	}

	/**
	 * Like the other flags, this is false until setInDeliveryRange is called.
	 */
	public boolean isInDeliveryRange() {
		return inDeliveryRange;
	}

	public void setInDeliveryRange(boolean inDeliveryRange) {
		this.inDeliveryRange = inDeliveryRange;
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

	public boolean isLite() {
		return isLite;
	}

	public void setLite(boolean isLite) {
		this.isLite = isLite;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getShopDesc() {
		return shopDesc;
	}

	public void setShopDesc(String shopDesc) {
		this.shopDesc = shopDesc;
	}

	public String getLogoFileKey() {
		return logoFileKey;
	}

	public void setLogoFileKey(String logoFileKey) {
		this.logoFileKey = logoFileKey;
	}

	public boolean isActivity() {
		return isActivity;
	}

	public void setActivity(boolean isActivity) {
		this.isActivity = isActivity;
	}

	public String getActivityDesc() {
		return activityDesc;
	}

	public void setActivityDesc(String activityDesc) {
		this.activityDesc = activityDesc;
	}

	public double getPersonAvgCost() {
		return personAvgCost;
	}

	public void setPersonAvgCost(double personAvgCost) {
		this.personAvgCost = personAvgCost;
	}

	public double getAvgTasteScore() {
		return avgTasteScore;
	}

	public void setAvgTasteScore(double avgTasteScore) {
		this.avgTasteScore =  avgTasteScore;
	}

	public double getExpense() {
		return expense;
	}

	public void setExpense(double expense) {
		this.expense = expense;
	}

	public double getLimitPrice() {
		return limitPrice;
	}

	public void setLimitPrice(double limitPrice) {
		this.limitPrice = limitPrice;
	}

	public int getConsumeTime() {
		return consumeTime;
	}

	public void setConsumeTime(int consumeTime) {
		this.consumeTime = consumeTime;
	}

	/**
	 * Returns distance as stored; nothing here computes it from coordinates.
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getServiceTimeDesc() {
		return serviceTimeDesc;
	}

	public void setServiceTimeDesc(String serviceTimeDesc) {
		this.serviceTimeDesc = serviceTimeDesc;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
