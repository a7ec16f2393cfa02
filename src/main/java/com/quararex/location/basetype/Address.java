package com.quararex.location.basetype;

/** A position (0 when the service gave none) and its address text, as answered by the location service. */
public class Address {

	/**
	 * Zero for both means no position was given, not the point 0,0.
	 */
	public double mLat;
	public double mLng;
	public float mAcc;
	public String mAddress;
}
