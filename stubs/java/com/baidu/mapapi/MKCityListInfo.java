// Stand-in for com.baidu.mapapi.MKCityListInfo (Baidu Map SDK): a city holding results of a
// POI search.
package com.baidu.mapapi;

public class MKCityListInfo {
	public String city;
}
