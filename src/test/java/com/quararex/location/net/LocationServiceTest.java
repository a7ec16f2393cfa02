package com.quararex.location.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.quararex.location.basetype.ServingCell;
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

	private static LocationData gsm(String lac, String cid) {
		LocationData data = new LocationData();
		data.servingCell = new ServingCell();
		data.servingCell.mcc = "460";
		data.servingCell.mnc = "0";
		data.servingCell.lac = lac;
		data.servingCell.cid = cid;
		data.fromCache = true;
		return data;
	}

	@Test
	public void queryLocationPlacesKnownCellsAndAccessPointsAndRefusesUnknownOnes() {
		LocationData cells = gsm("6188", "41123");
		cells.neighborCells.add(new NeighborCell("6188", "41124", "-95"));
		Address byCells = service.queryLocation(cells);
		assertEquals("上海市黄浦区南京东路", byCells.mAddress);
		assertTrue(byCells.mLat > 31.2287 && byCells.mLat < 31.2360); // between the two cells, nearer the serving one
		assertTrue(byCells.mLng > 121.4778 && byCells.mLng < 121.4806);
		assertTrue(byCells.mAcc >= 550 && byCells.mAcc <= 650);

		LocationData aps = gsm("6188", "41123");
		aps.wifiAps.add(new WifiAp("00:1A:2B:3C:4D:01", "nanjing-rd", "-50"));
		aps.wifiAps.add(new WifiAp("00:1A:2B:3C:4D:02", "cafe", "-80"));
		Address byAps = service.queryLocation(aps);
		assertEquals("上海市黄浦区南京东路步行街", byAps.mAddress);
		assertEquals(31.2357, byAps.mLat, 0.0001); // the strong access point dominates
		assertTrue(byAps.mAcc <= 50);

		assertNull(service.queryLocation(gsm("9999", "12345")));
	}

	@Test
	public void uploadLogKeepsGzippedAndPlainLogs() throws Exception {
		String line = "cell 6188-41123 at " + System.nanoTime();
		assertTrue(service.uploadLog(line + " gz", true));
		assertTrue(service.uploadLog(line + " plain", false));
		String kept;
		try (InputStream in = new URL("http://mobile2.geoservice.example/?do=loglist").openStream()) {
			kept = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue(kept, kept.contains(line + " gz") && kept.contains(line + " plain"));
		assertTrue(kept, kept.contains("\"package\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\""));
	}

	@Test
	public void convertCoordinatesShiftsGpsToGcj02AndRefusesUnknownSystems() {
		// the published reference pair for WGS-84 (39.915, 116.404)
		double[] gcj = service.convertCoordinates(39.915, 116.404, "0");
		assertNotNull(gcj);
		assertEquals(39.91640428150164, gcj[0], 1e-9);
		assertEquals(116.41024449916938, gcj[1], 1e-9);
		assertNull(service.convertCoordinates(39.915, 116.404, "99"));
	}
}
