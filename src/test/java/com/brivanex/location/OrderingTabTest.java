/*
 * Tests the location tab inside the ordering group under Robolectric, with DeviceShadows standing
 * in for the tab host, embedded activities and SDK calls. The tab is reached through the group's
 * LocalActivityManager, and choosing a place there, whether typed, picked from history or the
 * current one, replaces it with SearchActivity. Location fixes are fed in with Places.feedFix, and
 * the application's CurrentLocationService and LocationHistoryService are set up before the group
 * is built, since the tab reads them when it starts. Results between built activities are handed
 * over by hand with receiveResult, so a map lookup can reach the group.
 */
package com.brivanex.location;

import static com.brivanex.shops.Shops.nextStarted;
import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brivanex.BrivaNexActivity;
import com.brivanex.CurrentLocationDialogActivity;
import com.brivanex.LocationActivity;
import com.brivanex.MapActivity;
import com.brivanex.OrderingGroupActivity;
import com.brivanex.R;
import com.brivanex.SearchActivity;
import com.brivanex.vo.LocationInfo;
import com.brivanex.shell.DeviceShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.RealTabHost.class, DeviceShadows.RealTabSpec.class,
		DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.RealTabActivity.class, DeviceShadows.NoSdkSandbox.class })
public class OrderingTabTest {

	// Works only while the group's current activity is the location tab; once a place has been
	// chosen it is SearchActivity and the cast fails.
	static LocationActivity open(OrderingGroupActivity group) {
		return (LocationActivity) group.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void newUserGetsAddressCityAndTheCitysHistory() throws Exception {
		// Two history entries in different cities; only the one in the fix's city should be
		// listed.
		Places.app().getLocationHistoryService().AddLocation(Places.place("上海", "徐家汇", 31.1953, 121.4367));
		Places.app().getLocationHistoryService().AddLocation(Places.place("北京", "王府井", 39.9140, 116.4110));
		OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
		final LocationActivity tab = open(group);
		// The locating dialog is shown as soon as the tab opens with no location set.
		Dialog locating = ShadowDialog.getLatestDialog();
		assertTrue(locating.isShowing());

		// A fix in the same city as the first history entry.
		Places.feedFix(31.2305, 121.4738);

		waitFor(() -> texts(tab.getWindow().getDecorView()).contains("上海站"));
		String screen = texts(tab.getWindow().getDecorView()).toString();
		assertTrue(screen, screen.contains("黄浦区人民大道200号"));
		ListView history = (ListView) tab.findViewById(R.id.locationHistoryListView);
		// One row: the entry in the other city is left out of the list.
		assertEquals(1, history.getAdapter().getCount());
		assertTrue(screen, screen.contains("徐家汇"));
		assertFalse(screen, screen.contains("王府井"));
		assertFalse(locating.isShowing());
		// The fix also became the current location in the service.
		assertEquals("上海", Places.app().getCurrentLocationService().GetLocation().getCity().getCityName());
	}

	@Test
	public void anEmptyAddressKeywordShowsTheMessage() throws Exception {
		Places.app().getCurrentLocationService().SetLocation(Places.place("上海", "徐家汇", 31.1953, 121.4367));
		// A manual location keeps the tab from waiting for a fix, so the button can be pressed
		// straight away.
		Places.app().getCurrentLocationService().setManualLocation(true);
		OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
		LocationActivity tab = open(group);

		tab.findViewById(R.id.imageButton2).performClick();

		assertEquals("请输入您的送餐地址...", ShadowToast.getTextOfLatestToast());
		// An empty keyword starts nothing.
		assertEquals(null, nextStarted());
	}

	@Test
	public void aTypedAddressIsFoundOnTheMapAndOpensTheShopSearch() throws Exception {
		// Each row holds a keyword, the city it should resolve to, the expected latitude in
		// degrees times one million, and a shop name the shop search should list.
		standin.StandInServer.start();
		// with no fix: the user closes the locating dialog and types the address
		String[][] typed = { { "南京东路", "上海", "31236300", "川味小馆" }, { "王府井", "北京", "39914000", "胡同饺子" } };
		for (String[] t : typed) {
			// No location and a new group for each row, so every keyword is searched from the same
			// starting state.
			Places.app().getCurrentLocationService().SetLocation(null);
			OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
			LocationActivity tab = open(group);
			// Pressing back on the locating dialog closes it and leaves the tab usable for typing.
			ShadowDialog.getLatestDialog().onBackPressed();

			((EditText) tab.findViewById(R.id.locationEditText)).setText(t[0]);
			tab.findViewById(R.id.imageButton2).performClick();
			Intent toMap = nextStarted();
			assertEquals(MapActivity.class.getName(), toMap.getComponent().getClassName());

			MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
			Intent toDialog = waitFor(() -> nextStarted());
			CurrentLocationDialogActivity dialog = Robolectric.buildActivity(CurrentLocationDialogActivity.class, toDialog)
					.setup().get();
			assertTrue(texts(dialog.getWindow().getDecorView()).contains(t[0]));
			Places.click(dialog, "查找附近餐厅");

			// The dialog's result goes to the map and the map's result goes to the group by hand,
			// since Robolectric does not deliver results between activities built this way.
			Intent place = shadowOf(dialog).getResultIntent();
			shadowOf(map).receiveResult(toDialog, shadowOf(dialog).getResultCode(), place);
			// Receiving the dialog's result closes the map.
			assertTrue(map.isFinishing());
			shadowOf((Activity) group).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

			// The group's result handling replaced the location tab with the shop search for the
			// chosen place.
			final Activity search = group.getLocalActivityManager().getCurrentActivity();
			assertEquals(SearchActivity.class, search.getClass());
			LocationInfo there = (LocationInfo) search.getIntent().getSerializableExtra("location");
			assertEquals(Integer.parseInt(t[2]), there.getLat());
			assertEquals(t[1], there.getCity().getCityName());
			assertTrue(texts(search.getWindow().getDecorView()).contains("我在：" + t[0]));
			// The shop name comes back from standin.StandInServer, so it is awaited.
			waitFor(() -> texts(search.getWindow().getDecorView()).contains(t[3]));
		}
	}

	@Test
	public void aHistoryRowOrTheCurrentPlaceOpensTheShopSearch() throws Exception {
		standin.StandInServer.start();
		Places.app().getLocationHistoryService().AddLocation(Places.place("上海", "徐家汇", 31.1953, 121.4367));
		Places.app().getCurrentLocationService().SetLocation(Places.place("上海", "静安寺", 31.2235, 121.4456));
		Places.app().getCurrentLocationService().setManualLocation(true);
		OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();

		// The current-location button opens the shop search for the manually set place.
		open(group).findViewById(R.id.currentLocationButton).performClick();
		Activity search = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(SearchActivity.class, search.getClass());
		assertEquals("静安寺", search.getIntent().getSerializableExtra("location").toString());

		// Finishing the search brings the location tab back as the group's current activity, so
		// open works again.
		search.finish();
		// Places.pick chooses the history row carrying that text.
		Places.pick(open(group), "徐家汇");
		search = group.getLocalActivityManager().getCurrentActivity();
		assertEquals("徐家汇", search.getIntent().getSerializableExtra("location").toString());
	}

	@Test
	public void aFixInAnotherCityIsAppliedOnlyWhenTheUserAgrees() throws Exception {
		// A stored location in one city and a fix in another, fed before the group is built.
		Places.app().getCurrentLocationService().SetLocation(Places.place("北京", "王府井", 39.9140, 116.4110));
		Places.feedFix(31.2305, 121.4738);
		OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
		LocationActivity tab = open(group);

		AlertDialog ask = (AlertDialog) waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("切换地点", shadowOf(ask).getTitle().toString());
		// The screen still shows the stored city while the question is open.
		assertTrue(texts(tab.getWindow().getDecorView()).contains("北京站"));
		// Agreeing applies the fix: the screen and the service both switch to the new city.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ask.isShowing());

		String screen = texts(tab.getWindow().getDecorView()).toString();
		assertTrue(screen, screen.contains("上海站") && screen.contains("黄浦区人民大道200号"));
		assertEquals("上海", Places.app().getCurrentLocationService().GetLocation().getCity().getCityName());
	}

	@Test
	public void theLastPlaceStopsLocatingAndAutoLocationLocatesAgain() throws Exception {
		Places.app().getCurrentLocationService().SetLocation(Places.place("上海", "徐家汇", 31.1953, 121.4367));
		OrderingGroupActivity group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
		LocationActivity tab = open(group);
		Dialog locating = ShadowDialog.getLatestDialog();
		Button useLast = (Button) locating.findViewById(R.id.btn_use_history);
		// Using the last place closes the locating dialog and switches the service to a manual
		// location.
		useLast.performClick();
		assertFalse(locating.isShowing());
		assertTrue(Places.app().getCurrentLocationService().isManualLocation());

		// A fix that arrives after a manual location has been chosen must not replace it.
		Places.feedFix(31.2363, 121.4804);
		// Passes through waitFor once, with a condition already true, before checking that the
		// screen kept the last place.
		waitFor(() -> true);
		assertTrue(texts(tab.getWindow().getDecorView()).contains("徐家汇"));

		// The position button starts locating again; the fix fed earlier is then applied.
		tab.findViewById(R.id.positionButton).performClick();
		waitFor(() -> texts(tab.getWindow().getDecorView()).contains("黄浦区南京东路300号"));
		// The same locating dialog object is shown again rather than a new one.
		assertEquals(locating, ShadowDialog.getLatestDialog());
	}
	@Test
	public void theRecommendationsButtonOpensTheAppList() throws Exception {
		standin.StandInServer.start();
		Places.app().getCurrentLocationService().SetLocation(Places.place("上海", "徐家汇", 31.1953, 121.4367));
		Places.app().getCurrentLocationService().setManualLocation(true);
		// Built from the main activity, so the location tab is reached through the ordering group
		// the main activity holds.
		BrivaNexActivity main = Robolectric.buildActivity(BrivaNexActivity.class).setup().get();
		LocationActivity tab = open((OrderingGroupActivity) main.getLocalActivityManager().getCurrentActivity());

		tab.findViewById(R.id.imageButton1).performClick();
		// The supplier returns null for any other started intent, so that intent is dropped and
		// polling continues until one in the recommendations package appears.
		Intent list = waitFor(() -> {
			Intent i = nextStarted();
			return i == null || i.getComponent().getClassName().startsWith("com.quararex.recommend.ui.") ? i : null;
		});
		assertTrue(list.getComponent().getClassName().endsWith("AppListActivity"));
	}
}
