package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer of an order submit: an orderId on success, otherwise the errors text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderSubmitResult {
	private String orderId;
	private String errors;

	/**
	 * Jackson builds it through this constructor and the setters; unknown JSON fields are ignored.
	 */
	public OrderSubmitResult() {
	}

	/**
	 * For a result built in the app rather than read from JSON.
	 */
	public OrderSubmitResult(String orderId, String errors) {
		this.orderId = orderId;
		this.errors = errors;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getErrors() {
		return errors;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}
}
