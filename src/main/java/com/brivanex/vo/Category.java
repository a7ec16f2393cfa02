package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A product category of a shop's menu; id 0 stands for all categories.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {
	private int id;
	private String name;

	/**
	 * Jackson builds it through this constructor and the setters.
	 */
	public Category() {
	}

	/**
	 * Arguments are name, then id; District takes id first.
	 */
	public Category(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
