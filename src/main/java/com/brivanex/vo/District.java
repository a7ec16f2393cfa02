/*
 * Jackson bean for a district id and name. Unknown JSON properties are ignored, and toString gives
 * the name for display.
 */
package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A city district of a delivery address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class District {
	private int id;
	private String name;

	/**
	 * Jackson needs this no-argument constructor.
	 */
	public District() {
	}

	public District(int id, String name) {
		this.id = id;
		this.name = name;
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
