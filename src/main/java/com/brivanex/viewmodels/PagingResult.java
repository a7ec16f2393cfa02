/*
 * Pairs an integer Total with an array of Items.
 */
package com.brivanex.viewmodels;

public class PagingResult<T> {

	public int Total;
	
	public T[] Items;
	
}
