package com.quararex.location.net;

import static com.quararex.location.LocationExample.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quararex.location.basetype.Address;
import com.quararex.location.basetype.LocationData;
import com.quararex.location.basetype.NeighborCell;
import com.quararex.location.basetype.WifiAp;
import com.quararex.location.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private LocationService service;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
		config.appKey = "brivanex-demo";
		config.appSecret = "5f1c0a9e-location-secret";
		service = LocationService.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void queryLocationPlacesKnownCellsAndAccessPointsAndRefusesUnknownOnes() {
		LocationData cells = cell("6188", "41123");
		cells.neighborCells.add(new NeighborCell("6188", "41124", "-95"));
		Address byCells = service.queryLocation(cells);
		assertEquals("上海市黄浦区南京东路", byCells.mAddress);
		// The 0.01 tolerance accepts any answer in the Nanjing Road area, but it still catches
		// latitude and longitude being swapped.
		assertEquals(31.23, byCells.mLat, 0.01); // parsed as latitude, longitude, accuracy
		assertEquals(121.48, byCells.mLng, 0.01);
		assertTrue(byCells.mAcc > 0);

		LocationData aps = cell("6188", "41123");
		aps.wifiAps.add(new WifiAp("00:1A:2B:3C:4D:01", "nanjing-rd", "-50"));
		aps.wifiAps.add(new WifiAp("00:1A:2B:3C:4D:02", "cafe", "-80"));
		// Only the address differs from the cells-only answer, which is what shows the access
		// points reached the server.
		assertEquals("上海市黄浦区南京东路步行街", service.queryLocation(aps).mAddress); // the access points were sent

		// An unknown cell gives null, not an exception.
		assertNull(service.queryLocation(cell("9999", "12345")));
	}

	@Test
	public void uploadLogKeepsGzippedAndPlainLogs() throws Exception {
		// nanoTime makes the line unique, so logs kept from earlier runs cannot satisfy the checks
		// below.
		String line = "cell 6188-41123 at " + System.nanoTime();
		assertTrue(service.uploadLog(line + " gz", true));
		assertTrue(service.uploadLog(line + " plain", false));
		String kept;
		try (InputStream in = new URL("https://mobile2.geoservice.example/?do=loglist").openStream()) {
			kept = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue(kept, kept.contains(line + " gz") && kept.contains(line + " plain"));
		// The gzipped upload is kept as plain text, marked as having arrived over TLS.
		assertTrue(kept, kept.contains("\"tls\":true,\"data\":\"" + line + " gz\"")); // sent over https
		assertTrue(kept, kept.contains("\"package\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\""));
	}

	@Test
	public void convertCoordinatesReturnsTheConvertedPairAndNullForAnUnknownSystem() {
		// The 0.01 tolerance allows the small shift a conversion makes while still checking that
		// latitude comes first.
		double[] gcj = service.convertCoordinates(39.915, 116.404, "0");
		assertEquals(2, gcj.length);
		assertEquals(39.915, gcj[0], 0.01); // latitude first
		assertEquals(116.404, gcj[1], 0.01);
		assertNull(service.convertCoordinates(39.915, 116.404, "99"));
	}
}
