package com.quararex.location.basetype;

/**
 * The cell the phone is registered on: country and network codes, then cid/lac for a GSM cell
 * or bid/nid/sid for a CDMA one. Values are kept as text, as they are sent.
 */
public class ServingCell {

	/**
	 * Every field starts null; a GSM cell needs cid and lac, a CDMA cell bid, nid and sid.
	 */
	public String mcc;
	public String mnc;
	public String cid;
	public String lac;
	public String bid;
	public String nid;
	public String sid;
}
