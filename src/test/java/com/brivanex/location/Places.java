/*
 * Helpers for the location tests. feedFix hands a GPS fix to Robolectric's shadow LocationManager,
 * and place builds a LocationInfo holding integer millionths of a degree and a city. click and
 * pick act on views found under an activity's decor view. pick first waits for listShowing to find
 * a ListView that holds the label, then clicks that row through the list.
 */
package com.brivanex.location;

import static com.brivanex.shops.Shops.waitFor;
import static com.brivanex.shops.Shops.withText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import org.robolectric.RuntimeEnvironment;

/** What the location tests share: the device's fix, a stored place, clicking and picking on the screen. */
final class Places {
	private Places() {
	}

	static BrivaNexApplication app() {
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	/** The device reports a GPS fix, as the phone's receiver would. */
	static void feedFix(double lat, double lon) {
		// The fix goes to the application's own LocationManager, the one the screens under test
		// get from the same application context.
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	static LocationInfo place(String city, String address, double lat, double lon) {
		// LocationInfo keeps coordinates as int millionths of a degree. The cast truncates toward
		// zero, so 121.4737 becomes about 121473700.
		LocationInfo info = new LocationInfo(address, (int) (lat * 1e6), (int) (lon * 1e6));
		info.setCity(new City(city));
		return info;
	}

	static void click(Activity a, String label) {
		View v = withText(a.getWindow().getDecorView(), label);
		// A missing label fails the test with a message naming it, rather than with a
		// NullPointerException on the next line.
		assertTrue("no view showing " + label, v != null);
		v.performClick();
	}

	/** Picks the list row showing label once the list has loaded. */
	static void pick(Activity a, final String label) throws Exception {
		// listShowing runs inside waitFor because the list fills from the server after setup, so
		// the label may not be there on the first look.
		final ListView list = waitFor(() -> listShowing(a.getWindow().getDecorView(), label));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by their String.valueOf form, so the label must equal the item's
			// toString exactly. If nothing matches, the method returns without clicking.
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				return;
			}
		}
	}

	/**
	 * Depth-first search in child order. It returns the first ListView whose adapter has an item
	 * whose string form equals label, or null. A ListView's own children are never searched,
	 * because the ListView branch is tested before the ViewGroup one.
	 */
	private static ListView listShowing(View v, String label) {
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			// The null-adapter check lets a ListView with no adapter yet be skipped instead of
			// throwing.
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
				if (label.equals(String.valueOf(l.getAdapter().getItem(i)))) {
					return l;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView f = listShowing(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
