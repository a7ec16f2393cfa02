/*
 * A checked exception for authentication failures that can carry a numeric code alongside the
 * usual message and cause; the constructors cover each combination of message, cause and code.
 */
package com.brivanex;

public class AuthenticateException extends Exception {
	private static final long serialVersionUID = -666119021577806096L;
	/**
	 * Stays 0 when a constructor without a code argument is used.
	 */
	public int Code;

	public AuthenticateException() {
		super();
	}

	public AuthenticateException(String message) {
		super(message);
	}

	public AuthenticateException(String message, int code) {
		super(message);
		this.Code = code;
	}

	public AuthenticateException(Throwable cause, int code) {
		super(cause);
		this.Code = code;
	}

	public AuthenticateException(Throwable cause) {
		super(cause);
	}

	public AuthenticateException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticateException(String message, Throwable cause, int code) {
		super(message, cause);
		this.Code = code;
	}
}
