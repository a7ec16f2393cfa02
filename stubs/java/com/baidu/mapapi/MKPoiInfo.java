// Stand-in for com.baidu.mapapi.MKPoiInfo (Baidu Map SDK): one place found by a POI search.
package com.baidu.mapapi;

public class MKPoiInfo {
	public GeoPoint pt;
}
