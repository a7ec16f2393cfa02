// Stand-in for com.baidu.mapapi.MKSearch (Baidu Map SDK): the map service's search, answering
// from the gazetteer (stubs/map/gazetteer.txt) instead of Baidu's servers. reverseGeocode gives
// the address of the nearest place within 20 km; poiSearchInCity gives the places of a city
// ("全国" = every city) whose name or address contains the keyword, in file order. Answers reach
// the MKSearchListener on the main thread, error 0 = OK, 100 = nothing found; the call itself
// returns 0 when the request is taken, -1 when the search is not initialised or the input is
// missing.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class MKSearch {
	static final int ERROR_RESULT_NOT_FOUND = 100;
	static final int TYPE_POI_LIST = 11;
	static final double REVERSE_GEOCODE_RADIUS_M = 20000;
	private static final String NATIONWIDE = "全国";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		if (manager == null || listener == null) {
			return false;
		}
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		if (listener == null || point == null) {
			return -1;
		}
		Gazetteer.Place nearest = null;
		double best = Double.MAX_VALUE;
		for (Gazetteer.Place p : Gazetteer.places()) {
			double d = Gazetteer.distance(point.getLatitudeE6(), point.getLongitudeE6(), p.latE6, p.lonE6);
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		MKAddrInfo info = null;
		if (nearest != null && best <= REVERSE_GEOCODE_RADIUS_M) {
			info = new MKAddrInfo();
			info.geoPt = point;
			info.addressComponents = new MKGeocoderAddressComponent();
			info.addressComponents.city = nearest.city;
			info.addressComponents.district = nearest.district;
			info.addressComponents.street = nearest.street;
			info.addressComponents.streetNumber = nearest.number;
			info.strAddr = nearest.city + nearest.address();
		}
		final MKAddrInfo result = info;
		final MKSearchListener l = listener;
		handler.post(new Runnable() {
			public void run() {
				l.onGetAddrResult(result, result != null ? 0 : ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	public int poiSearchInCity(String city, String key) {
		if (listener == null || city == null || key == null || key.trim().length() == 0) {
			return -1;
		}
		String k = key.trim();
		boolean nationwide = NATIONWIDE.equals(city.trim());
		final MKPoiResult result = new MKPoiResult();
		Set<String> cities = new LinkedHashSet<String>();
		for (Gazetteer.Place p : Gazetteer.places()) {
			if ((nationwide || Gazetteer.sameCity(city, p.city))
					&& (p.name.contains(k) || p.address().contains(k))) {
				MKPoiInfo poi = new MKPoiInfo();
				poi.pt = new GeoPoint(p.latE6, p.lonE6);
				result.pois.add(poi);
				cities.add(p.city);
			}
		}
		// Only a nationwide search lists the cities its places lie in.
		if (nationwide) {
			for (String c : cities) {
				MKCityListInfo info = new MKCityListInfo();
				info.city = c;
				result.cities.add(info);
			}
		}
		final MKSearchListener l = listener;
		final boolean found = result.getNumPois() > 0;
		handler.post(new Runnable() {
			public void run() {
				l.onGetPoiResult(found ? result : null, TYPE_POI_LIST, found ? 0 : ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}
}
