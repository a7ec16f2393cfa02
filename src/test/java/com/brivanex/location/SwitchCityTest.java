/*
 * Robolectric tests of choosing a city. The first test drives ordering tab, city switch, provinces
 * and cities by hand. Each screen is built from the intent the previous one started, and results
 * are handed back from the innermost screen outward. The ordering tab and the more screen are then
 * checked for the chosen city. The second test checks the GPS row with and without a stored
 * automatic location, and that a fixed city stores no coordinates. DeviceShadows is configured so
 * embedded activities know their group.
 */
package com.brivanex.location;

import static com.brivanex.shops.Shops.nextStarted;
import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brivanex.CitiesActivity;
import com.brivanex.MoreActivity;
import com.brivanex.OrderingGroupActivity;
import com.brivanex.ProvinceActivity;
import com.brivanex.SwitchCityActivity;
import com.brivanex.shell.DeviceShadows;
import com.brivanex.vo.LocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.NoSdkSandbox.class })
public class SwitchCityTest {

	@Test
	public void aCityPickedByProvinceBecomesTheCurrentCityOnEveryTab() throws Exception {
		// The local server must be running before the ordering screen makes its first request.
		standin.StandInServer.start();
		Places.feedFix(0.5, -20.0); // out at sea: the map service has no address there
		ActivityController<OrderingGroupActivity> ordering = Robolectric.buildActivity(OrderingGroupActivity.class)
				.setup();
		// A failed fix leads the ordering screen to start the city switch, and its intent is what
		// SwitchCityActivity is built from below.
		Intent toSwitch = waitFor(() -> nextStarted());
		assertEquals("定位失败，请手动选择您所在的城市..", ShadowToast.getTextOfLatestToast());

		SwitchCityActivity switchCity = Robolectric.buildActivity(SwitchCityActivity.class, toSwitch).setup().get();
		Places.click(switchCity, "按省份选择城市");
		Intent toProvinces = nextStarted();
		ProvinceActivity provinces = Robolectric.buildActivity(ProvinceActivity.class, toProvinces).setup().get();
		Places.pick(provinces, "浙江省");
		Intent toCities = nextStarted();
		CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, toCities).setup().get();
		Places.pick(cities, "杭州");

		// Picking a city must finish the cities screen before its result code can be read and
		// passed up.
		assertTrue(cities.isFinishing());
		// Separately built activities do not deliver results to each other, so each result code is
		// handed to the screen that started it, cities first, then provinces.
		shadowOf(provinces).receiveResult(toCities, shadowOf(cities).getResultCode(), null);
		shadowOf(switchCity).receiveResult(toProvinces, shadowOf(provinces).getResultCode(), null);
		assertTrue(provinces.isFinishing() && switchCity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(switchCity).getResultCode());

		// Pausing and resuming the ordering activity runs its lifecycle again before its tab is
		// read.
		ordering.pause().resume();
		String tab = texts(OrderingTabTest.open(ordering.get()).getWindow().getDecorView()).toString();
		assertTrue(tab, tab.contains("杭州站"));
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// contains compares whole strings, so the two trailing spaces are part of what the more
		// screen must show.
		assertTrue(texts(more.getWindow().getDecorView()).contains("杭州  "));
	}

	@Test
	public void theGpsCityAndTheFixedCitiesKeepTheFixedPlace() throws Exception {
		// With no automatic location stored, the GPS row reads 未知, and clicking it only shows a
		// toast.
		SwitchCityActivity noFix = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
		Places.click(noFix, "未知");
		assertEquals("尚未定位", ShadowToast.getTextOfLatestToast());

		LocationInfo fixed = Places.place("上海", "黄浦区人民大道200号", 31.2304, 121.4737);
		// Storing an automatic location makes the 上海 entry in the list carry the full stored
		// place, as the address check below shows.
		Places.app().getCurrentLocationService().setAutoLocation(fixed);
		SwitchCityActivity switchCity = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
		Places.pick(switchCity, "上海");
		assertEquals("黄浦区人民大道200号", Places.app().getCurrentLocationService().GetLocation().getAddress());

		switchCity = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
		// 北京 is picked as a fixed city. The stored location is then just its name, with latitude
		// 0.
		Places.pick(switchCity, "北京");
		LocationInfo chosen = Places.app().getCurrentLocationService().GetLocation();
		assertEquals("北京", chosen.toString());
		assertEquals(0, chosen.getLat());
	}
}
