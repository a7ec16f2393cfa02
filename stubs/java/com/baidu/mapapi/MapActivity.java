// Stand-in for com.baidu.mapapi.MapActivity (Baidu Map SDK): the base activity of a screen
// holding a MapView; initMapActivity answers whether the BMapManager it is given is started.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();

	protected boolean initMapActivity(BMapManager manager) {
		return manager != null && manager.isStarted();
	}
}
