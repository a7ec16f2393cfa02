/*
 * Integer constants for order processing status and shop mode.
 */
package com.brivanex;

public final class Constants {
	/**
	 * Status codes 100 to 104 are kept apart from this no-status value of 0.
	 */
	public static final int ORDER_PROCESS_STATUS_NONE = 0;
	
	public static final int SHOP_MODE_LITE = 1000;
	public static final int SHOP_MODE_PREMIUM = 1001;
	    
	/**
	 * 成功
	 */
	public static final int ORDER_PROCESS_STATUS_SUCCESS = 100;
	/**
	 * 失败
	 */
	public static final int ORDER_PROCESS_STATUS_FAILTURE = 101;
	/**
	 * 测试
	 */
	public static final int ORDER_PROCESS_STATUS_TEST = 102;
	/**
	 * 收银台
	 */
	public static final int ORDER_PROCESS_STATUS_CHECKOUT = 103;
	
	public static final int ORDER_PROCESS_STATUS_PROMPT = 104;
}
