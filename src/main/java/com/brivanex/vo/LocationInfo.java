/*
 * Holds a place as a city, a free-text address and integer microdegree coordinates, with a cached
 * GeoPoint that the coordinate setters and constructors keep in step. getPoint recreates the point
 * when deserialization leaves it null. fromMKAddrInfo fills the coordinates, the address and
 * possibly the city from a geocoding result, and Jackson skips the point property.
 */
package com.brivanex.vo;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties("point")
public class LocationInfo implements Serializable {
	private static final long serialVersionUID = 4445249329695234657L;

	private City city;
	private String address;
	/**
	 * Latitude in millionths of a degree, as returned by getLatitudeE6; for example, 39.9 degrees
	 * is stored as 39900000.
	 */
	private int lat;
	private int lon;
	private Date insertDateTime;

	/**
	 * Transient, so it is never serialized; rebuilt from lat/lon by the setters and constructors,
	 * and by getPoint after deserialization.
	 */
	private transient GeoPoint geoPoint;

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getInsertDateTime() {
		return insertDateTime;
	}

	public void setInsertDateTime(Date insertDateTime) {
		this.insertDateTime = insertDateTime;
	}

	public int getLat() {
		return lat;
	}

	/**
	 * Rebuilds the point with the current lon, so setting lat and then lon briefly yields a point
	 * with the old lon until the second call.
	 */
	public void setLat(int lat) {
		this.lat = lat;
		this.geoPoint = new GeoPoint(lat, lon);
	}

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
		this.geoPoint = new GeoPoint(lat, lon);
	}

	public LocationInfo() {
		geoPoint = new GeoPoint(0, 0);
		insertDateTime = new Date();
	}

	public LocationInfo(String address) {
		geoPoint = new GeoPoint(0, 0);
		lat = 0;
		lon = 0;
		this.insertDateTime = new Date();
		this.address = address;
	}

	public LocationInfo(String address, int lat, int lon) {
		this.insertDateTime = new Date();
		this.address = address;
		this.geoPoint = new GeoPoint(lat, lon);
		this.lat = lat;
		this.lon = lon;
	}

	public GeoPoint getPoint() {
		if (this.geoPoint == null) {
			this.geoPoint = new GeoPoint(lat, lon);
		}
		return this.geoPoint;
	}

	public void fromMKAddrInfo(MKAddrInfo mkAddrInfo) {
		if (mkAddrInfo != null) {
			// Goes through the setters so the cached point ends up with both new coordinates.
			this.setLat(mkAddrInfo.geoPt.getLatitudeE6());
			this.setLon(mkAddrInfo.geoPt.getLongitudeE6());
			if (mkAddrInfo.addressComponents != null) {
				// Parts are joined with no separator: district "A", street "B" and number "12"
				// give "AB12". Null parts are skipped, and all null gives an empty address.
				String addr = "";

				if (mkAddrInfo.addressComponents.district != null) {
					addr += mkAddrInfo.addressComponents.district;
				}
				if (mkAddrInfo.addressComponents.street != null) {
					addr += mkAddrInfo.addressComponents.street;
				}
				if (mkAddrInfo.addressComponents.streetNumber != null) {
					addr += mkAddrInfo.addressComponents.streetNumber;
				}
				this.setAddress(addr);

				// The city is replaced only for a non-empty name; otherwise any earlier city
				// stays.
				if (mkAddrInfo.addressComponents.city != null
						&& !mkAddrInfo.addressComponents.city.equals("")) {
					City city = new City();
					city.setCityName(mkAddrInfo.addressComponents.city
							.replace("市", ""));
					this.setCity(city);
				}
			} else {
				this.setAddress(mkAddrInfo.strAddr);
			}
		}
	}

	@Override
	public String toString() {

		// Falls back from the address to the city name to a fixed placeholder; an empty address
		// still takes precedence over the city.
		return this.address != null ? this.address
				: this.city != null ? this.city.getCityName() : "未知地点";
	}
}
