/*
 * Serializable bean with no Jackson annotation, filled by setters. It holds an order's id, shop,
 * customer name and gender, and its process status with the customer prompt.
 */
package com.brivanex.vo;

import java.io.Serializable;

/**
 * One of today's orders with its process status (Constants.ORDER_PROCESS_STATUS_*), read by hand
 * from uri_order_today and passed to the notify dialog as a Serializable list.
 */
public class OrderResult implements Serializable {
	/**
	 * Fixed so that the list put into the notification intent is read back as the same class.
	 */
	private static final long serialVersionUID = -2411620957036405137L;

	private String orderId;
	private String shopId;
	private String shopName;
	/**
	 * Raw int code; its values are not defined in this class.
	 */
	private int gender;
	private String realName;
	/**
	 * Compared between polls to decide whether the order counts as changed.
	 */
	private int processStatus;
	private String processCustomerPrompt;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public String getProcessCustomerPrompt() {
		return processCustomerPrompt;
	}

	public void setProcessCustomerPrompt(String processCustomerPrompt) {
		this.processCustomerPrompt = processCustomerPrompt;
	}
}
