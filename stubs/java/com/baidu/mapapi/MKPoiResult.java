// Stand-in for com.baidu.mapapi.MKPoiResult (Baidu Map SDK): the places a POI search found and
// the cities they lie in.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKPoiResult {
	final List<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
	final List<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();

	public int getNumPois() {
		return pois.size();
	}

	public MKPoiInfo getPoi(int index) {
		return pois.get(index);
	}

	public int getCityListNum() {
		return cities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return cities.get(index);
	}
}
