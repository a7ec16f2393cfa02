/*
 * Event carrying the map point a location change refers to, with the overlay as its source; the
 * point can be replaced after construction.
 */
package com.brivanex;

import com.baidu.mapapi.GeoPoint;

import java.util.EventObject;

class LocationChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private GeoPoint point;
	public LocationChangedEvent(Object source, GeoPoint point) {
		super(source);
		this.setPoint(point);
	}
	public GeoPoint getPoint() {
		return point;
	}
	public void setPoint(GeoPoint point) {
		this.point = point;
	}	
}
