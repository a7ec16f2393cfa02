// Stand-in for com.baidu.mapapi.BMapManager (Baidu Map SDK for Android, not served by any
// registry): the map engine's manager. init checks that a key is given (an empty key is refused
// with permission state 300, as the service does); start/stop switch the location manager's
// feed from the device on and off; getLocationManager hands out the one MKLocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	static final int PERMISSION_KEY_ERROR = 300;

	private final MKLocationManager locationManager;
	private boolean initialized;
	private boolean started;

	public BMapManager(Context context) {
		Context app = context.getApplicationContext();
		this.locationManager = new MKLocationManager(app != null ? app : context);
	}

	public boolean init(String key, MKGeneralListener listener) {
		initialized = key != null && key.trim().length() > 0;
		if (!initialized && listener != null) {
			listener.onGetPermissionState(PERMISSION_KEY_ERROR);
		}
		return initialized;
	}

	public boolean start() {
		if (!initialized) {
			return false;
		}
		started = true;
		locationManager.resume();
		return true;
	}

	public boolean stop() {
		started = false;
		locationManager.pause();
		return true;
	}

	public void destroy() {
		stop();
		locationManager.clear();
		initialized = false;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}

	boolean isStarted() {
		return started;
	}
}
