/*
 * Tests the map screen under Robolectric with the shadows from DeviceShadows: tapping the map,
 * typing an address that cannot be found, and centring on a city known only by name. A tap on the
 * map first starts the location dialog in its getting mode; once the address at the tapped point
 * has been looked up, the map itself starts the dialog again with the result. Each test sets the
 * current location in the application's CurrentLocationService before building MapActivity, since
 * the map starts from that location. Started activities are taken from the shadow and built by
 * hand, and asynchronous outcomes are awaited with waitFor.
 */
package com.brivanex.location;

import static com.brivanex.shops.Shops.nextStarted;
import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.brivanex.CurrentLocationDialogActivity;
import com.brivanex.MapActivity;
import com.brivanex.OrderingGroupActivity;
import com.brivanex.R;
import com.brivanex.shell.DeviceShadows;
import com.brivanex.vo.LocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.NoSdkSandbox.class })
public class MapActivityTest {

	@Test
	public void tapOnTheMapGivesTheAddressThere() throws Exception {
		// A manual location is set before the ordering tab is built, so the tab starts from this
		// place without waiting for a location fix.
		Places.app().getCurrentLocationService().SetLocation(Places.place("上海", "人民广场", 31.2340, 121.4770));
		Places.app().getCurrentLocationService().setManualLocation(true);
		OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
		// open returns the location tab inside the group, and Places.click presses the view
		// carrying that text.
		Places.click(OrderingTabTest.open(group), "在地图上选择位置");
		assertEquals("正在打开地图...", ShadowToast.getTextOfLatestToast());
		final MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted()).setup().get();
		final MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// The projection only gives usable pixel positions once the map view has been laid out
		// with a width.
		waitFor(() -> mapView.getWidth() > 0);

		// tap where the 南京东路 pedestrian street lies on the screen
		tap(mapView, new GeoPoint(31236300, 121480400));

		// The shadow keeps both intents the map starts, so they are taken one after the other.
		ShadowActivity shadow = shadowOf(map);
		Intent getting = shadow.getNextStartedActivity();
		assertTrue(getting.getBooleanExtra("getting", false));
		// The first dialog is in getting mode and shows a placeholder address, not yet the real
		// one.
		assertEquals("自定义地点", ((LocationInfo) getting.getSerializableExtra("location")).getAddress());
		CurrentLocationDialogActivity wait = Robolectric.buildActivity(CurrentLocationDialogActivity.class, getting)
				.setup().get();
		Places.click(wait, "查找附近餐厅");
		assertEquals("正在查询地点信息，请稍候...", ShadowToast.getTextOfLatestToast());
		// The waiting dialog stays open while the address at the tapped point is looked up.
		assertFalse(wait.isFinishing());

		// The second intent comes from the map, not from the waiting dialog, once the lookup has
		// finished; getting is now false.
		Intent found = waitFor(shadow::getNextStartedActivity);
		assertFalse(found.getBooleanExtra("getting", true));
		CurrentLocationDialogActivity dialog = Robolectric.buildActivity(CurrentLocationDialogActivity.class, found)
				.setup().get();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("黄浦区南京东路300号"));

		// Writes the intent to a Parcel and reads it back, then checks that the point in the
		// serialized LocationInfo survives the round trip.
		Parcel parcel = Parcel.obtain(); // the intent as a device hands it to the dialog
		found.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(((LocationInfo) found.getSerializableExtra("location")).getPoint(),
				((LocationInfo) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("location")).getPoint());
	}

	// Turns a geographic point into screen pixels through the map's projection and sends a touch
	// down and up there, the up 50 ms after the down and with the same down time, as one short
	// tap; GeoPoint takes degrees times one million, so 31.2363 degrees is 31236300.
	static void tap(MapView mapView, GeoPoint at) {
		Point p = mapView.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	// With no coordinates and no city hall to centre on, the opening centre search fails; the map
	// must still answer a later tap.
	@Test
	public void aTapAfterAFailedCentreSearchStillGivesTheAddressThere() throws Exception {
		LocationInfo cityOnly = new LocationInfo();
		cityOnly.setCity(new com.brivanex.vo.City("拉萨")); // the gazetteer has no city hall there
		Places.app().getCurrentLocationService().SetLocation(cityOnly);
		final MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent()).setup().get();
		final MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// Waits for layout and for the latest dialog to be hidden, so the failed search is over
		// before the tap.
		waitFor(() -> mapView.getWidth() > 0 && !ShadowDialog.getLatestDialog().isShowing());

		mapView.getController().setCenter(new GeoPoint(31236300, 121480400)); // the user pans to 南京东路
		tap(mapView, new GeoPoint(31236300, 121480400));
		ShadowActivity shadow = shadowOf(map);
		assertTrue(shadow.getNextStartedActivity().getBooleanExtra("getting", false));
		// The tap still yields both intents: the getting dialog first, then the looked-up address.
		assertFalse(waitFor(shadow::getNextStartedActivity).getBooleanExtra("getting", true));
	}

	@Test
	public void typedAddressOutsideTheCityIsReportedAndTheMapCloses() throws Exception {
		// Sets a location in one city and types a street that lies in another, so the search
		// within the current city finds nothing.
		Places.app().getCurrentLocationService().SetLocation(Places.place("北京", "王府井", 39.9140, 116.4110));
		Intent intent = new Intent().putExtra("address", "南京东路");
		final MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

		// On a failed lookup the map closes itself, shows the failure message and starts nothing.
		waitFor(map::isFinishing);
		assertEquals("解析地址失败,请重新输入...", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(map).getNextStartedActivity());

		// with no fix the search is nationwide; a keyword that names no place still fails
		Places.app().getCurrentLocationService().SetLocation(null);
		// Clears the toasts, since the second failure shows the same text and must not be confused
		// with the first one.
		ShadowToast.reset();
		MapActivity nowhere = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("address", "无此地点"))
				.setup().get();
		waitFor(nowhere::isFinishing);
		assertEquals("解析地址失败,请重新输入...", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(nowhere).getNextStartedActivity());
	}

	// A city with only its name set: the map centres on the point the test expects for that city's
	// hall and starts no dialog.
	@Test
	public void aCityWithoutCoordinatesIsCentredOnItsCityHall() throws Exception {
		LocationInfo cityOnly = new LocationInfo();
		cityOnly.setCity(new com.brivanex.vo.City("杭州"));
		Places.app().getCurrentLocationService().SetLocation(cityOnly);
		final MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent()).setup().get();
		final MapView mapView = (MapView) map.findViewById(R.id.mapView);

		waitFor(() -> "点击地图可调整您的位置".equals(ShadowToast.getTextOfLatestToast()));
		// The expected centre is in degrees times one million, as GeoPoint uses.
		assertEquals(new GeoPoint(30246000, 120210600), mapView.getMapCenter());
		assertEquals(null, shadowOf(map).getNextStartedActivity());
	}
}
