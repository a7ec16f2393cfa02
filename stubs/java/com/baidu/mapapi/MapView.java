// Stand-in for com.baidu.mapapi.MapView (Baidu Map SDK): the map view, inflatable from a layout.
// It is the stand-in of the map service, not a renderer: it fills its area with a plain
// background, draws its overlays through its Projection (Web Mercator at its centre and zoom),
// turns a tap into the GeoPoint under it and hands that to the overlays' onTap (top first), and
// pans when dragged. Built-in zoom controls are two plain buttons at the bottom right.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;
	private static final double TILE = 256;
	private static final int ZOOM_BUTTON = 48;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// Beijing, the map's starting centre.
	private GeoPoint center = new GeoPoint(39915000, 116404000);
	private int zoom = 12;
	private boolean zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			Point p = out != null ? out : new Point();
			double s = scale();
			p.x = (int) Math.round((worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) * s + getWidth() / 2.0);
			p.y = (int) Math.round((worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) * s + getHeight() / 2.0);
			return p;
		}

		public GeoPoint fromPixels(int x, int y) {
			double s = scale();
			double wx = worldX(center.getLongitudeE6()) + (x - getWidth() / 2.0) / s;
			double wy = worldY(center.getLatitudeE6()) + (y - getHeight() / 2.0) / s;
			return new GeoPoint(latE6(wy), lonE6(wx));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
		invalidate();
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void moveTo(GeoPoint newCenter, int newZoom) {
		center = newCenter;
		zoom = newZoom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat colour fills the view in this stub. The Baidu SDK's MapView draws the map
		// tiles beneath the overlays.
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		List<Overlay> layers = new ArrayList<Overlay>(overlays);
		for (Overlay o : layers) {
			o.draw(canvas, this, true);
		}
		for (Overlay o : layers) {
			o.draw(canvas, this, false);
		}
		if (zoomControls) {
			paint.setTextSize(ZOOM_BUTTON * 0.6f);
			paint.setTextAlign(Paint.Align.CENTER);
			String[] labels = { "-", "+" };
			for (int i = 0; i < 2; i++) {
				int left = getWidth() - (2 - i) * ZOOM_BUTTON;
				int top = getHeight() - ZOOM_BUTTON;
				paint.setColor(Color.rgb(0x40, 0x60, 0x90));
				canvas.drawRect(left + 2, top + 2, left + ZOOM_BUTTON - 2, getHeight() - 2, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(labels[i], left + ZOOM_BUTTON / 2f, getHeight() - ZOOM_BUTTON * 0.3f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
				dragging = true;
			}
			if (dragging) {
				Point c = new Point(getWidth() / 2, getHeight() / 2);
				center = projection.fromPixels((int) (c.x - (event.getX() - lastX)), (int) (c.y - (event.getY() - lastY)));
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				tap((int) event.getX(), (int) event.getY());
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void tap(int x, int y) {
		if (zoomControls && y >= getHeight() - ZOOM_BUTTON && x >= getWidth() - 2 * ZOOM_BUTTON) {
			controller.setZoom(zoom + (x >= getWidth() - ZOOM_BUTTON ? 1 : -1));
			return;
		}
		GeoPoint p = projection.fromPixels(x, y);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) {
				break;
			}
		}
		invalidate();
	}

	private double scale() {
		return Math.pow(2, zoom);
	}

	private static double worldX(int lonE6) {
		return (lonE6 / 1e6 + 180) / 360 * TILE;
	}

	private static double worldY(int latE6) {
		double s = Math.sin(Math.toRadians(latE6 / 1e6));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE;
	}

	private static int lonE6(double worldX) {
		return (int) Math.round((worldX / TILE * 360 - 180) * 1e6);
	}

	private static int latE6(double worldY) {
		double n = Math.PI - 2 * Math.PI * worldY / TILE;
		return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(n))) * 1e6);
	}
}
