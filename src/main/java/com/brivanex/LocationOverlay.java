/*
 * Map overlay that remembers one point and draws a marker there, placing the marker's bottom
 * center on that point. A tap on the map moves the point and notifies each registered
 * LocationChangedEventListener in turn, on the calling thread. SetLocation lets callers move the
 * point with or without that notification. Listeners are kept in a Vector in the order they were
 * added.
 */
package com.brivanex;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.util.Enumeration;
import java.util.Vector;

class LocationOverlay extends Overlay {
	private Vector<LocationChangedEventListener> mListeners;
	
	public LocationOverlay(Drawable marker) {
		this.mMarker = marker;
		this.mListeners = new Vector<LocationChangedEventListener>();
	}
	
	/**
	 * Passing false moves the marker without calling any listener; MapActivity does this after a
	 * lookup so that no new change event is raised.
	 */
	public void SetLocation(GeoPoint point,Boolean notify){
		this.mPoint = point;
		if(notify){
			notifyEvent(new LocationChangedEvent(this, point));
		}		
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if(this.mPoint != null){
			try {
				Point ptMapScreen = mapView.getProjection().toPixels(mPoint, null);
				// Anchors the marker's bottom center on the point: a 40x60 marker at screen point
				// (200, 300) is drawn from left 180, top 240.
				int markerLeft = ptMapScreen.x - mMarker.getIntrinsicWidth() / 2;
				int markerTop = ptMapScreen.y - mMarker.getIntrinsicHeight();
				Overlay.drawAt(canvas, mMarker, markerLeft, markerTop, shadow);
			} catch (Exception e) {
				Log.e("Map",e.getMessage(),e);
			}
		}		
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		this.SetLocation(p, true);
		// The tap is passed on to the base overlay only after all listeners have run.
		return super.onTap(p, mapView);
	}

	private GeoPoint mPoint;
	private Drawable mMarker;
	
	public void addLocationChangedEventListener(LocationChangedEventListener listener){
		mListeners.add(listener);
	}
	
	public void removeLocationChangedEventListener(LocationChangedEventListener listener){
		mListeners.remove(listener);
	}
	/**
	 * Listeners are called in the order they were added; one that throws stops the listeners after
	 * it from being called.
	 */
	protected void notifyEvent(LocationChangedEvent event) {
		for (Enumeration<LocationChangedEventListener> enu = this.mListeners.elements();
			enu.hasMoreElements();) {
			LocationChangedEventListener listener = enu.nextElement();
			listener.LocationChange(event);
		}
	}
}
