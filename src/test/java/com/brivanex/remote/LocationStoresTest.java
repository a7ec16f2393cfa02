/*
 * Tests the location stores against the local server. The history test checks that each city keeps
 * only its three newest addresses, that re-adding an address makes it newest again, and that rows
 * carry the coordinates and the insert time. The current-location test checks that a location set
 * through the application is read back by a new CurrentLocationService, and that setting null
 * clears it.
 */
package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationStoresTest {

	private static LocationInfo place(String address, String city) {
		// Every place shares the coordinates of People's Square, so only address and city differ
		// between rows.
		LocationInfo l = new LocationInfo(address, LAT, LON);
		l.setCity(new City(city));
		return l;
	}

	@Test
	public void historyKeepsTheNewestThreePerCity() throws Exception {
		LocationHistoryService history = app().getLocationHistoryService();
		history.AddLocation(place("A", "上海"));
		history.AddLocation(place("B", "上海"));
		Thread.sleep(1100); // rows are stamped by the second
		history.AddLocation(place("C", "上海"));
		history.AddLocation(place("D", "上海"));
		// Re-adding A counts as a new, newest entry. With C, D and A all stamped after B, B is the
		// one dropped, giving {A, C, D}.
		history.AddLocation(place("A", "上海"));
		// A 北京 row must not count toward Shanghai's three.
		history.AddLocation(place("E", "北京"));
		Set<String> addresses = new HashSet<String>();
		List<LocationInfo> shanghai = history.GetLocationHistories("上海");
		for (LocationInfo l : shanghai) {
			addresses.add(l.getAddress());
		}
		assertEquals(3, shanghai.size());
		assertEquals(Set.of("A", "C", "D"), addresses);
		assertEquals(LAT, shanghai.get(0).getLat());
		// stamped with the time it was added (local time), not a date near 1970
		assertTrue(Math.abs(shanghai.get(0).getInsertDateTime().getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void currentLocationSurvivesARestart() throws Exception {
		BrivaNexApplication app = app();
		app.getCurrentLocationService().SetLocation(place("人民广场", "上海"));
		// A new service instance proves the location was persisted, not just held in memory.
		LocationInfo stored = new CurrentLocationService(app).GetLocation();
		assertEquals("人民广场", stored.getAddress());
		assertEquals("上海", stored.getCity().getCityName());
		assertEquals(LON, stored.getLon());
		// Setting null clears the stored location, so a fresh instance reads null.
		app.getCurrentLocationService().SetLocation(null);
		assertNull(new CurrentLocationService(app).GetLocation());
	}
}
