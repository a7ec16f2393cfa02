package com.brivanex.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the location tests share: the device's fix, a stored place, waiting for the screen. */
final class Places {
	private Places() {
	}

	static BrivaNexApplication app() {
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	/** The device reports a GPS fix, as the phone's receiver would. */
	static void feedFix(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	static LocationInfo place(String city, String address, double lat, double lon) {
		LocationInfo info = new LocationInfo(address, (int) (lat * 1e6), (int) (lon * 1e6));
		info.setCity(new City(city));
		return info;
	}

	/** The next activity the app asked to start, from any of its activities (null when none). */
	static android.content.Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds (background work included), at most 10 s. */
	static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = probe.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}
}
