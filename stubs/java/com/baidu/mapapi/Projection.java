// Stand-in for com.baidu.mapapi.Projection (Baidu Map SDK): converts between map points and the
// MapView's pixels (Web Mercator, 256-pixel tiles, at the view's centre and zoom level).
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
	/** Pixel position of in on the view; out is filled, or a new Point when null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
