/*
 * Robolectric test of the favourite-shops screen against a test server. It registers and activates
 * a fresh user, adds two favourites through the service, then drives the list in the favourites
 * tab. It checks row order and names, and that tapping a row starts ShopActivity with the shop id.
 * It also checks that a long-press delete updates both the list and the server, that Refresh picks
 * up a favourite added outside the screen, and that deleting the last row swaps the list for the
 * empty-state text.
 */
package com.brivanex;

import static com.brivanex.shops.Shops.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.brivanex.remote.UserService;
import com.brivanex.remote.UserShopFavoriteService;
import com.brivanex.shell.DeviceShadows;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.NoSdkSandbox.class })
public class FavoritesTest {

	// Depth-first search that returns the first view of the given type, checking a view before its
	// children; with a non-null text the match is cast to TextView, so pass text only for TextView
	// types such as Button.
	private static View find(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String shopName(ListView list, int row) {
		// A row's name is the first TextView found in a freshly built view for that row.
		return ((TextView) find(list.getAdapter().getView(row, null, list), TextView.class, null)).getText().toString();
	}

	/** Long-presses a row and answers yes to "删除收藏店铺", then waits for the list to shrink. */
	private static void delete(ListView list, int row) throws Exception {
		final ListAdapter rows = list.getAdapter();
		// The count is taken before the click because the deletion finishes asynchronously; the
		// wait ends once exactly one row is gone.
		final int before = rows.getCount();
		list.getOnItemLongClickListener().onItemLongClick(list, rows.getView(row, null, list), row, rows.getItemId(row));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除收藏店铺", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getCount() == before - 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesOpenTheirShopAndAreDeletedUntilTheListIsEmpty() throws Exception {
		standin.StandInServer.start();
		BrivaNexApplication app = (BrivaNexApplication) RuntimeEnvironment.getApplication();
		// a new user, activated by the SMS code, who keeps two shops
		String n = String.format("%08d", System.nanoTime() % 100000000L);
		UserService users = app.getUserService();
		users.RegisterByMobile("fav" + n, "139" + n, "secret1", "secret1");
		// The SMS code is read from the test server's JSON reply and used to activate the new
		// account.
		try (InputStream in = new URL("http://api.takeout.example/_standin/sms?mobile=139" + n).openStream()) {
			users.VerifyAccountByMobile("fav" + n, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("code"));
		}
		UserShopFavoriteService server = new UserShopFavoriteService(app);
		server.Add(1001);
		server.Add(1003);

		FavoriteGroupActivity tab = Robolectric.buildActivity(FavoriteGroupActivity.class).setup().get();
		FavoriteActivity screen = (FavoriteActivity) tab.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) find(screen.getWindow().getDecorView(), ListView.class, null);
		// The adapter loads asynchronously, so the test waits until it exists and holds both
		// favourites.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("披萨工坊", shopName(list, 0));
		assertEquals("川味小馆", shopName(list, 1));

		// Row 0 opens shop 1003, the favourite added last.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1003", shop.getStringExtra("id"));

		delete(list, 0);
		// Checks that the deletion reached the server, not only the list.
		assertEquals(1, server.GetList().getItems().size());
		server.Add(1002); // added elsewhere: Refresh shows it
		find(screen.getWindow().getDecorView(), Button.class, "刷新").performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The newly added favourite shows at the top.
		assertEquals("粥面世家", shopName(list, 0));

		// Removes the two remaining rows, bottom first, leaving the server list empty.
		delete(list, 1);
		delete(list, 0);
		assertEquals(0, server.GetList().getItems().size());
		// With nothing left, the list is hidden and the empty-state message is shown instead.
		assertFalse(list.isShown());
		assertTrue(find(screen.getWindow().getDecorView(), TextView.class, "您还没有收藏店铺").isShown());
	}
}
