package com.quararex.location.basetype;

/** A neighbouring GSM cell as the radio sees it: location area, cell id and signal strength (dBm). */
public class NeighborCell {

	public String lac;
	public String cid;
	public String ss;

	/**
	 * Values stay text, as sent; the constructor does no parsing or checks.
	 */
	public NeighborCell(String lac, String cid, String ss) {
		this.lac = lac;
		this.cid = cid;
		this.ss = ss;
	}
}
