/*
 * Jackson and Serializable bean for a province id and name. toString returns the name for display
 * in the picker.
 */
package com.brivanex.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A province of the city picker; passed to CitiesActivity as a Serializable extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Province implements Serializable {
	/**
	 * Fixed so that a province passed as an intent extra is read back as the same class.
	 */
	private static final long serialVersionUID = -3160372870581632411L;

	/**
	 * Stays 0 until set, because the bean has no constructor that takes it.
	 */
	private int provinceId;
	private String provinceName;

	public int getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	@Override
	public String toString() {
		return provinceName;
	}
}
