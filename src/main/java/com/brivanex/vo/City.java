/*
 * Jackson and Serializable bean for a city id and name. toString returns the name, which is the
 * text a plain ArrayAdapter shows.
 */
package com.brivanex.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A city; travels inside LocationInfo through Intents and the stored current location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class City implements Serializable {
	/**
	 * Fixed so that serialized cities are read back as the same class.
	 */
	private static final long serialVersionUID = 2612370154732907814L;

	private int cityId;
	private String cityName;

	public City() {
	}

	/**
	 * Only the name is set; cityId stays 0.
	 */
	public City(String cityName) {
		this.cityName = cityName;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	@Override
	public String toString() {
		return cityName;
	}
}
