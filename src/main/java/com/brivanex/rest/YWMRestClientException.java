package com.brivanex.rest;

/**
 * A failed REST call. canRetry is true when the request never got an answer (network or I/O
 * failure) or the server failed on its side, so asking again may succeed.
 */
public class YWMRestClientException extends Exception {
	private static final long serialVersionUID = 3581726940170143052L;

	private boolean canRetry;

	/**
	 * The cause keeps the Spring exception, so its HTTP status or body can still be read from it.
	 */
	public YWMRestClientException(Throwable cause, boolean canRetry) {
		super(cause);
		this.canRetry = canRetry;
	}

	public boolean isCanRetry() {
		return canRetry;
	}
}
