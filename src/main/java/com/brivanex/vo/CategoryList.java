/*
 * ArrayList of Category; the concrete subclass keeps the element type reflectable.
 */
package com.brivanex.vo;

import java.util.ArrayList;

public class CategoryList extends ArrayList<Category>{
	private static final long serialVersionUID = 1979737645613891234L;
}
