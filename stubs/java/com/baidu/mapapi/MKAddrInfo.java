// Stand-in for com.baidu.mapapi.MKAddrInfo (Baidu Map SDK): the answer of
// MKSearch.reverseGeocode: the point asked about, its address parts and the whole address.
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public MKGeocoderAddressComponent addressComponents;
	public String strAddr;
}
