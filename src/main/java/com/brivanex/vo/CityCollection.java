/*
 * ArrayList of City; the concrete subclass keeps the element type reflectable.
 */
package com.brivanex.vo;

import java.util.ArrayList;

public class CityCollection extends ArrayList<City> {
	private static final long serialVersionUID = -618351689321580585L;
}
