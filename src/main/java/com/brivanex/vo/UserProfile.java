package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The signed-in user's profile (GET uri_user_profile); the token is copied in from the sign-in
 * result, and the whole object is kept as JSON in the user preferences.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {
	private String userName;
	/**
	 * Part of the JSON kept in the preferences, so the stored profile keeps the token across
	 * restarts.
	 */
	private String token;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
