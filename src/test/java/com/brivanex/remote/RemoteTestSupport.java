package com.brivanex.remote;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.brivanex.BrivaNexApplication;

/** Shared steps of the remote-service tests: the stand-in server, plain HTTP to its stand-in-only paths, a fresh account. */
final class RemoteTestSupport {
	static final String API = "http://api.takeout.example/";
	/** People's Square, Shanghai (E6, as LocationInfo keeps it). */
	static final int LON = 121473701, LAT = 31230416;

	private RemoteTestSupport() {
	}

	static BrivaNexApplication app() throws IOException {
		standin.StandInServer.start();
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}

	static String http(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String mobile() {
		return "139" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
	}

	/** The verify code the stand-in "sent" by SMS to this number. */
	static String smsCode(String mobile) throws Exception {
		return new JSONObject(http(API + "_standin/sms?mobile=" + mobile, null)).getString("code");
	}

	/** Registers a new account, activates it with the SMS code and leaves it signed in; returns its name. */
	static String signUp(UserService users, String mobile) throws Exception {
		String name = "u" + mobile;
		assertTrue(users.RegisterByMobile(name, mobile, "secret1", "secret1"));
		assertTrue(users.VerifyAccountByMobile(name, smsCode(mobile)));
		return name;
	}
}
