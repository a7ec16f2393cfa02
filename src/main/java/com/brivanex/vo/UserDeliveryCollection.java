/*
 * ArrayList of UserDelivery; the concrete subclass keeps the element type reflectable.
 */
package com.brivanex.vo;

import java.util.ArrayList;

public class UserDeliveryCollection extends ArrayList<UserDelivery> {
	private static final long serialVersionUID = 1863564536649075589L;
}
