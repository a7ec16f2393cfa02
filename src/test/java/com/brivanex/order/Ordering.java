package com.brivanex.order;

import static com.brivanex.shops.Shops.withText;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import org.robolectric.RuntimeEnvironment;

/** What the ordering tests share: the place, tapping, list rows (waiting, screen texts, a new account and the server: shops.Shops). */
final class Ordering {
	private Ordering() {
	}

	static BrivaNexApplication app() {
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in server and puts the user at 人民广场, Shanghai (shop 1001 delivers there). */
	static void atPeoplesSquare() throws Exception {
		standin.StandInServer.start();
		// Coordinates in E6 form: 31.230416 and 121.473701, each multiplied by 1,000,000.
		LocationInfo here = new LocationInfo("人民广场", 31230416, 121473701);
		here.setCity(new City("上海"));
		app().getCurrentLocationService().SetLocation(here);
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static void tap(Activity a, String label) {
		withText(root(a), label).performClick();
	}

	/** The list row that shows text. */
	static View row(View root, String text) {
		View v = withText(root, text);
		// Climbs to the ListView's direct child. The text must be inside a ListView.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
