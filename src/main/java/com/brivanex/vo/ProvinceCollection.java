/*
 * ArrayList of Province; the concrete subclass keeps the element type reflectable.
 */
package com.brivanex.vo;

import java.util.ArrayList;

public class ProvinceCollection extends ArrayList<Province> {
	private static final long serialVersionUID = 5148400163578814683L;
}
