/*
 * Carries a city name and a mobile number and turns them into a multi-value map for submission.
 */
package com.brivanex.vo;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ShopCall implements ToMap {
	private String cityName;
	private String mobilePhoneNumber;

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}
	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	@Override
	public MultiValueMap<String, Object> toMap() {
		// Each key holds at most one value, because set replaces any earlier value.
		final MultiValueMap<String, Object> returnValue = new LinkedMultiValueMap<String, Object>();
		// Null fields are left out, so with both unset the map is empty.
		if (this.cityName != null) {
			returnValue.set("cityName", this.cityName);
		}
		if (this.mobilePhoneNumber != null) {
			returnValue.set("mobilePhoneNumber", this.mobilePhoneNumber);
		}

		return returnValue;
	}
}
