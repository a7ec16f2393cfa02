package com.brivanex.shops;

import static com.brivanex.shops.Shops.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brivanex.OrderingGroupActivity;
import com.brivanex.R;
import com.brivanex.SearchActivity;
import com.brivanex.ShopActivity;
import com.brivanex.shell.DeviceShadows;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The search runs as a child of the ordering tab's group, with the shell's device shadows for embedded activities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.NoSdkSandbox.class })
public class SearchActivityTest {
	private OrderingGroupActivity group;

	@Before
	public void setUp() throws Exception {
		// The server is started before every test, and the group is fully set up before children
		// are started in it.
		standin.StandInServer.start();
		group = Robolectric.buildActivity(OrderingGroupActivity.class).setup().get();
	}

	/** Opens the search in the ordering tab, as a picked place does. */
	SearchActivity search(LocationInfo place) throws Exception {
		group.startChildActivity("SearchActivity", new Intent(group, SearchActivity.class).putExtra("location", place));
		// A child is looked up under the same id it was started with.
		final SearchActivity search = (SearchActivity) group.getLocalActivityManager().getActivity("SearchActivity");
		// the search reports "loaded/total" once the first page is in
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("/"));
		return search;
	}

	/** The shop names the list shows, top to bottom. */
	static List<String> names(SearchActivity search) {
		ListView list = (ListView) search.findViewById(R.id.shopList);
		List<String> names = new ArrayList<String>();
		// getView with a null convertView builds a fresh row each time. Rows without textView10
		// are skipped, so only shop rows count.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.textView10) != null) {
				names.add(((android.widget.TextView) row.findViewById(R.id.textView10)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void listsTheShopsNearThePlaceInEachSortOrder() throws Exception {
		final SearchActivity search = search(peoplesSquare());
		assertTrue(texts(search.getWindow().getDecorView()).contains("我在：人民广场"));
		// 5/5 means 5 shops loaded out of 5 found.
		assertEquals("5/5", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("川味小馆", "深夜食堂", "粥面世家", "寿司屋", "披萨工坊"), names(search));
		// all five fit in the first page: no "more" row
		assertEquals(View.GONE, search.findViewById(R.id.pull_to_refresh_header).getVisibility());

		// Each sort reloads the list in the background. Wait for the expected first name before
		// reading the whole order.
		search.findViewById(R.id.stb2).performClick();
		waitFor(() -> names(search).get(0).equals("粥面世家"));
		assertEquals(List.of("粥面世家", "川味小馆", "披萨工坊", "寿司屋", "深夜食堂"), names(search));

		search.findViewById(R.id.stb3).performClick();
		waitFor(() -> names(search).get(0).equals("披萨工坊"));
		assertEquals(List.of("披萨工坊", "川味小馆", "寿司屋", "粥面世家", "深夜食堂"), names(search));
	}

	@Test
	public void theMoreRowAppendsTheNextPageUntilTheLast() throws Exception {
		// twenty shops lie near 天河城: two full pages of ten
		LocationInfo tianhe = place("广州", "天河城", 23.132000, 113.322700);
		final SearchActivity search = search(tianhe);
		assertEquals("10/20", ShadowToast.getTextOfLatestToast());
		assertEquals(10, names(search).size());
		final View more = search.findViewById(R.id.pull_to_refresh_header);
		// The row becomes visible just after the toast, so wait for it rather than assert.
		waitFor(() -> more.getVisibility() == View.VISIBLE); // set just after the toast
		final android.widget.TextView label = (android.widget.TextView) search.findViewById(R.id.pull_to_refresh_text);

		// a pull whose page fails to load (here: the place has lost its city) leaves that page to the next pull
		City guangzhou = tianhe.getCity();
		tianhe.setCity(null);
		more.performClick();
		// After a failed pull the label returns to its tap text, and the next pull asks for the
		// same page again.
		waitFor(() -> "加载数据失败..".equals(ShadowToast.getTextOfLatestToast())
				&& label.getText().toString().equals(search.getString(R.string.pull_to_refresh_tap_label)));
		tianhe.setCity(guangzhou);

		more.performClick();
		// Both conditions are needed. The label alone is already at its tap text from the failed
		// pull.
		waitFor(() -> label.getText().toString().equals(search.getString(R.string.pull_to_refresh_tap_label))
				&& !"加载数据失败..".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("20/20", ShadowToast.getTextOfLatestToast());
		List<String> names = names(search);
		// The second page is appended after the first: index 0 is shop 01, index 10 is shop 11,
		// index 19 is shop 20.
		assertEquals(List.of("天河小馆01", "天河小馆11", "天河小馆20"), List.of(names.get(0), names.get(10), names.get(19)));
		assertEquals(20, names.size());
		// no third page: the "more" row goes
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void aPlaceWithoutShopsNearbySaysSo() throws Exception {
		group.startChildActivity("SearchActivity", new Intent(group, SearchActivity.class)
				.putExtra("location", place("杭州", "西湖", 30.2590, 120.1300)));
		final SearchActivity search = (SearchActivity) group.getLocalActivityManager().getActivity("SearchActivity");
		waitFor(() -> texts(search.getWindow().getDecorView()).contains("附近没有找到店铺"));
		assertEquals(View.GONE, search.findViewById(R.id.shopList).getVisibility());
	}

	@Test
	public void aRowOpensItsShop() throws Exception {
		SearchActivity search = search(peoplesSquare());
		ListView list = (ListView) search.findViewById(R.id.shopList);
		// Position 2 is the third row, 粥面世家, whose shop id is 1002.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

		// Read from the application, because the row's screen runs inside the group.
		Intent shop = nextStarted();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1002", shop.getStringExtra("id"));
	}
}
