package com.brivanex.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the ordering tests share: the place, a new account, waiting, reading the screen and the server. */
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

	/** Runs the main looper until the probe gives a non-null, non-false value, at most 10 s. */
	static <T> T waitFor(Callable<T> probe) throws Exception {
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

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The texts of the visible TextViews under v, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				out.add(((TextView) v).getText().toString());
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** The visible view under v whose text is text. */
	static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = withText(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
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
