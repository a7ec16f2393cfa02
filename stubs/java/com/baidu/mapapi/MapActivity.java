// Stand-in for com.baidu.mapapi.MapActivity (Baidu Map SDK): the base activity of a screen
// holding a MapView; initMapActivity ties it to a started BMapManager.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	private BMapManager mapManager;

	protected abstract boolean isRouteDisplayed();

	protected boolean initMapActivity(BMapManager manager) {
		if (manager == null || !manager.isStarted()) {
			return false;
		}
		mapManager = manager;
		return true;
	}
}
