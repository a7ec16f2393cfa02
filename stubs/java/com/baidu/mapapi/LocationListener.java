// Stand-in for com.baidu.mapapi.LocationListener (Baidu Map SDK): receives the fixes the
// location manager (MKLocationManager) hands on.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
