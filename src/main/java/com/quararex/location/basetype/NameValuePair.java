package com.quararex.location.basetype;

import org.apache.http.message.BasicNameValuePair;

/** A query or form parameter; an org.apache.http.NameValuePair, as URLEncodedUtils and the form entity need. */
public class NameValuePair extends BasicNameValuePair {

	/**
	 * Adds nothing to BasicNameValuePair; equality and hashing are inherited from it.
	 */
	public NameValuePair(String name, String value) {
		super(name, value);
	}
}
