package com.brivanex.order;

import static com.brivanex.shops.Shops.withText;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the ordering tests share: the place, a new account, tapping, list rows and the server (waiting and screen texts: shops.Shops). */
final class Ordering {
	private Ordering() {
	}

	static BrivaNexApplication app() {
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in server and puts the user at 人民广场, Shanghai (shop 1001 delivers there). */
	static void atPeoplesSquare() throws Exception {
		standin.StandInServer.start();
		LocationInfo here = new LocationInfo("人民广场", 31230416, 121473701);
		here.setCity(new City("上海"));
		app().getCurrentLocationService().SetLocation(here);
	}

	/** Registers a new account, verifies it with the SMS code and leaves it signed in; returns its name. */
	static String signUp() throws Exception {
		String mobile = "139" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
		String name = "o" + mobile;
		app().getUserService().RegisterByMobile(name, mobile, "secret1", "secret1");
		String code = new JSONObject(api("_standin/sms?mobile=" + mobile)).getString("code");
		app().getUserService().VerifyAccountByMobile(name, code);
		return name;
	}

	/** GET from the stand-in API (to see what reached the server). */
	static String api(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.takeout.example/" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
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
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
