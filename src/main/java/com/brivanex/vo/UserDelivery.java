/*
 * Holds one delivery address as read from JSON by Jackson through its getters and setters, with
 * unknown properties ignored, and turns it back into form fields with toMap. The district object
 * and districtId are separate fields. Only districtId and the flat fields reach the form; id and
 * district are never put into it.
 */
package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * A delivery address of the signed-in user. gender 0 is 先生 (Mr), 1 女士 (Ms).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDelivery implements ToMap {
	private int id;
	private String realName;
	private int gender;
	private District district;
	private int districtId;
	private String streetAddress;
	private String phoneNumber;
	private String mobilePhoneNumber;
	/**
	 * Exposed as getIsDefault/setIsDefault, so the bean property is named isDefault, the same key
	 * toMap uses.
	 */
	private boolean isDefault;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public District getDistrict() {
		return district;
	}

	public void setDistrict(District district) {
		this.district = district;
	}

	public int getDistrictId() {
		return districtId;
	}

	public void setDistrictId(int districtId) {
		this.districtId = districtId;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Form fields of a new address, all as text; null fields are left out.
	 */
	@Override
	public MultiValueMap<String, Object> toMap() {
		// A LinkedMultiValueMap keeps insertion order, so the fields appear in the order set here;
		// set replaces any earlier value under the key.
		final MultiValueMap<String, Object> returnValue = new LinkedMultiValueMap<String, Object>();
		if (this.realName != null) {
			returnValue.set("realName", this.realName);
		}
		// Primitives cannot be null, so gender, districtId and isDefault are always sent as text:
		// gender 1 gives "1", isDefault false gives "false", and a districtId never set goes as
		// "0".
		returnValue.set("gender", String.valueOf(this.gender));
		returnValue.set("districtId", String.valueOf(this.districtId));
		if (this.streetAddress != null) {
			returnValue.set("streetAddress", this.streetAddress);
		}
		if (this.phoneNumber != null) {
			returnValue.set("phoneNumber", this.phoneNumber);
		}
		if (this.mobilePhoneNumber != null) {
			returnValue.set("mobilePhoneNumber", this.mobilePhoneNumber);
		}
		returnValue.set("isDefault", String.valueOf(this.isDefault));
		return returnValue;
	}
}
