package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer of sign-in and account verification. accountStatus follows the ordinals of
 * AccountStatus: 0 enabled, 1 not yet activated, 2 disabled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInResult {
	private String token;
	/**
	 * A plain int, so Jackson reads any number the server sends; the class comment lists the known
	 * values.
	 */
	private int accountStatus;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}
}
