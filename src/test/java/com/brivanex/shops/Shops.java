package com.brivanex.shops;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the shop tests share: the chosen place, signing in, waiting, reading the screen and the server. */
public final class Shops {
	private Shops() {
	}

	static BrivaNexApplication app() {
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	static LocationInfo place(String city, String address, double lat, double lon) {
		LocationInfo info = new LocationInfo(address, (int) (lat * 1e6), (int) (lon * 1e6));
		info.setCity(new City(city));
		return info;
	}

	/** 人民广场, Shanghai: five of the stand-in's shops lie within its search radius. */
	static LocationInfo peoplesSquare() {
		return place("上海", "人民广场", 31.2340, 121.4770);
	}

	/** The place the user has chosen, as the location screens store it. */
	static void at(LocationInfo place) {
		app().getCurrentLocationService().SetLocation(place);
	}

	static String signIn() throws Exception {
		return app().getUserService().Signin("demo", "demo123").getToken();
	}

	/** Runs the main looper until the probe gives a non-null, non-false value, at most 10 s. */
	public static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = probe.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The texts of the visible TextViews under v, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The visible view under v whose text is text. */
	public static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** GET from the stand-in API (to see what reached the server). */
	static String api(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.takeout.example/" + path).openConnection();
		if (token != null) {
			c.setRequestProperty("X-Takeout-Token", token);
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
