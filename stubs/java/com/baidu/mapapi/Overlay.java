// Stand-in for com.baidu.mapapi.Overlay (Baidu Map SDK): a layer drawn by MapView over the map
// (first the shadow pass, then the layer) and offered each tap, top layer first, until one takes
// it by returning true.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Draws drawable (within its bounds) moved to x, y; the shadow pass draws nothing. */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (shadow || drawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
