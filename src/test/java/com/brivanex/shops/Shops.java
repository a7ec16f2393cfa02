package com.brivanex.shops;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the shop tests share, and the other tests (the libraries' too) with them: the chosen place,
 * signing in and up, waiting, reading the screen and calling the stand-in server.
 */
public final class Shops {
	private static final String API = "http://api.takeout.example/";
	private static final AtomicInteger SEQ = new AtomicInteger();

	private Shops() {
	}

	static BrivaNexApplication app() {
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	static LocationInfo place(String city, String address, double lat, double lon) {
		// Degrees become micro-degrees and are truncated toward zero: 31.2340 gives about
		// 31234000. A product just below a whole number loses one unit.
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
		// 200 rounds of 50 ms give the 10 s limit. Each round idles the main looper first, so
		// posted results are in before the probe runs.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = probe.call();
			// Any other value, a non-Boolean included, ends the wait and is returned.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		// On timeout the test fails rather than going on with stale state.
		throw new AssertionError("timed out waiting");
	}

	/** The next activity the app asked to start, from any of its activities (null when none). */
	public static Intent nextStarted() {
		// Reads from the application, so starts made by embedded or plain activities are both
		// seen.
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * The non-empty texts of the TextViews under v that are visible (they and their parents up to
	 * v), in layout order.
	 */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is INVISIBLE or GONE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are dropped; duplicates are kept, so indexOf finds the first.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The visible view under v whose text is text (null when none). */
	public static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Exact match, not a substring; the first hit in depth-first layout order wins.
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

	/** GET from the stand-in API (to see what reached the server); fails on an error status. */
	static String api(String path, String token) throws Exception {
		// The token header is sent only when a token is given.
		return http("GET", path, token == null ? null : new String[] { "X-Takeout-Token", token });
	}

	/** The body of a call to the stand-in API (headers, form: name, value, ...); fails on an error status. */
	public static String http(String method, String path, String[] headers, String... form) throws Exception {
		Object[] r = call(method, path, headers, form);
		if ((Integer) r[0] >= 400) {
			throw new AssertionError(method + " " + path + ": " + r[0] + " " + r[1]);
		}
		return (String) r[1];
	}

	/** Status code and body of a call to the stand-in API (headers, form: name, value, ...). */
	public static Object[] call(String method, String path, String[] headers, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestMethod(method);
		// Headers come as name, value pairs, so the array length must be even; the same holds for
		// form.
		for (int i = 0; headers != null && i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form.length > 0) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			// The body type is set before the output stream opens.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(b.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// HttpURLConnection's getInputStream throws on an error status, so the error stream is
		// read then. That stream may be null, which leaves the body empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
		}
		return new Object[] { status, body.toString("UTF-8") };
	}

	/** A user name and an 11-digit mobile number nobody has registered yet. */
	public static String[] newUser() {
		// The millisecond count times 100 plus a running count keeps calls within one millisecond
		// apart. The result is 8 digits. For example, a count of 1 at a time ending …123456700
		// gives "u23456701" and "13923456701".
		String n = String.format("%08d", (System.currentTimeMillis() * 100 + SEQ.incrementAndGet()) % 100000000L);
		return new String[] { "u" + n, "139" + n };
	}

	/** The verify code last texted to the number, or null when none was sent. */
	public static String smsCode(String mobile) throws Exception {
		Object[] r = call("GET", "_standin/sms?mobile=" + mobile, null);
		// Any status but 200 means no code was sent.
		return (Integer) r[0] == 200 ? new JSONObject((String) r[1]).getString("code") : null;
	}

	/** Registers and activates an account straight at the server (set-up for later jobs). */
	public static void activeAccount(String name, String mobile, String password) throws Exception {
		http("POST", "account/register", null, "userName", name, "mobilePhoneNumber", mobile, "password", password,
				"passwordConfirm", password);
		http("POST", "account/verify/mobile", null, "accountName", name, "verifyCode", smsCode(mobile));
	}

	/** Registers a new account through the app, activates it with the SMS code and leaves it signed in; returns its name. */
	public static String signUp() throws Exception {
		String[] user = newUser();
		assertTrue(app().getUserService().RegisterByMobile(user[0], user[1], "secret1", "secret1"));
		assertTrue(app().getUserService().VerifyAccountByMobile(user[0], smsCode(user[1])));
		return user[0];
	}
}
