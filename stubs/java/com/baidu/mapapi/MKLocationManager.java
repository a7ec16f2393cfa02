// Stand-in for com.baidu.mapapi.MKLocationManager (Baidu Map SDK): the SDK's location service.
// It takes the device's fixes from Android's LocationManager (GPS and network providers) and
// hands each one to every registered com.baidu.mapapi.LocationListener on the main thread, while
// the BMapManager is started. On registering, the device's newest known fix is handed on first,
// as the SDK answers with its cached position.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
	private static final String TAG = "MKLocationManager";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private long minTimeMs = 5000;
	private boolean feeding;
	private boolean active;

	private final android.location.LocationListener deviceListener = new android.location.LocationListener() {
		public void onLocationChanged(Location location) {
			dispatch(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	MKLocationManager(Context context) {
		this.context = context;
	}

	/** Sets the notify interval in seconds (the SDK spells the name so). */
	public boolean setNoitifyInternal(int maxSeconds, int minSeconds) {
		if (minSeconds < 0 || maxSeconds < minSeconds) {
			return false;
		}
		minTimeMs = minSeconds * 1000L;
		if (feeding) {
			stopFeed();
			startFeed();
		}
		return true;
	}

	public void requestLocationUpdates(LocationListener listener) {
		synchronized (listeners) {
			if (listener == null || listeners.contains(listener)) {
				return;
			}
			listeners.add(listener);
		}
		if (active) {
			startFeed();
			postLastKnown(listener);
		}
	}

	private void postLastKnown(final LocationListener target) {
		final Location last = lastKnown();
		if (last != null) {
			handler.post(new Runnable() {
				public void run() {
					if (isRegistered(target)) {
						target.onLocationChanged(last);
					}
				}
			});
		}
	}

	public void removeUpdates(LocationListener listener) {
		boolean empty;
		synchronized (listeners) {
			listeners.remove(listener);
			empty = listeners.isEmpty();
		}
		if (empty) {
			stopFeed();
		}
	}

	void resume() {
		if (active) {
			return;
		}
		active = true;
		List<LocationListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<LocationListener>(listeners);
		}
		if (!copy.isEmpty()) {
			startFeed();
		}
		for (LocationListener l : copy) {
			postLastKnown(l);
		}
	}

	void pause() {
		active = false;
		stopFeed();
	}

	void clear() {
		synchronized (listeners) {
			listeners.clear();
		}
		stopFeed();
	}

	private boolean isRegistered(LocationListener listener) {
		synchronized (listeners) {
			return active && listeners.contains(listener);
		}
	}

	private void dispatch(Location location) {
		List<LocationListener> copy;
		synchronized (listeners) {
			if (!active) {
				return;
			}
			copy = new ArrayList<LocationListener>(listeners);
		}
		for (LocationListener l : copy) {
			if (isRegistered(l)) {
				l.onLocationChanged(location);
			}
		}
	}

	private LocationManager device() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location lastKnown() {
		LocationManager lm = device();
		Location best = null;
		if (lm == null) {
			return null;
		}
		for (String p : PROVIDERS) {
			try {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "no last fix from " + p + ": " + e);
			}
		}
		return best;
	}

	private synchronized void startFeed() {
		LocationManager lm = device();
		if (feeding || lm == null) {
			return;
		}
		for (String p : PROVIDERS) {
			try {
				lm.requestLocationUpdates(p, minTimeMs, 0f, deviceListener, Looper.getMainLooper());
				feeding = true;
			} catch (RuntimeException e) {
				Log.w(TAG, "provider " + p + " unavailable: " + e);
			}
		}
	}

	private synchronized void stopFeed() {
		if (!feeding) {
			return;
		}
		feeding = false;
		LocationManager lm = device();
		if (lm != null) {
			lm.removeUpdates(deviceListener);
		}
	}
}
