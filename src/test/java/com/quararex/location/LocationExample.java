package com.quararex.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;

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
import com.quararex.location.net.LocationService;

/** The location library's example (README): the three LocationService calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

	@Test
	public void run() throws Exception {
		standin.StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Set on the shadow before LocationService.getInstance, so the device id is already in
		// place when the service is created.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		AppConfig.getInstance(app).appKey = "brivanex-demo";
		AppConfig.getInstance(app).appSecret = "5f1c0a9e-location-secret";
		LocationService service = LocationService.getInstance(app);

		LocationData known = cell("6188", "41123");
		known.neighborCells.add(new NeighborCell("6188", "41124", "-91"));
		print("queryLocation(known cells)", service.queryLocation(known));
		// The same LocationData is reused, so this query sends the neighbour cell and the access
		// point together.
		known.wifiAps.add(new WifiAp("00:1a:2b:3c:4d:01", "nanjing-rd", "-62"));
		print("queryLocation(known cells + Wi-Fi)", service.queryLocation(known));
		// A null answer prints as "refused (null)", which LocationServiceTest expects for this
		// cell.
		print("queryLocation(unknown cell)", service.queryLocation(cell("9999", "12345")));
		System.out.println("uploadLog(gzip) accepted: " + service.uploadLog("2026-12-13 cell 6188-41123 wifi 00:1a:2b:3c:4d:01", true));
		System.out.println("convertCoordinates(31.2304, 121.4737, WGS-84 -> GCJ-02): "
				+ Arrays.toString(service.convertCoordinates(31.2304, 121.4737, "0")));
	}

	/** What a GSM phone in China (MCC 460, MNC 0) reports of its serving cell. */
	public static LocationData cell(String lac, String cid) {
		LocationData data = new LocationData();
		data.servingCell = new ServingCell();
		data.servingCell.mcc = "460";
		data.servingCell.mnc = "0";
		data.servingCell.lac = lac;
		data.servingCell.cid = cid;
		data.fromCache = true;
		return data;
	}

	private static void print(String call, Address a) {
		// Latitude and longitude print with six decimals and accuracy in whole metres, so 31.2304
		// shows as 31.230400.
		System.out.println(call + ": " + (a == null ? "refused (null)" : String.format("%s at %.6f, %.6f ±%.0f m", a.mAddress, a.mLat, a.mLng, a.mAcc)));
	}
}
