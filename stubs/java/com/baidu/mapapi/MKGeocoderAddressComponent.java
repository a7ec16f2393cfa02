// Stand-in for com.baidu.mapapi.MKGeocoderAddressComponent (Baidu Map SDK): the parts of a
// reverse-geocoded address.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
	public String district;
	public String street;
	public String streetNumber;
}
