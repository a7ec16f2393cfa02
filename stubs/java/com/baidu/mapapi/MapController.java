// Stand-in for com.baidu.mapapi.MapController (Baidu Map SDK): moves its MapView's centre and
// sets its zoom level (3 to 18), redrawing the view.
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mapView.moveTo(point, mapView.getZoomLevel());
		}
	}

	public int setZoom(int zoomLevel) {
		int z = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.moveTo(mapView.getMapCenter(), z);
		return z;
	}
}
