package com.brivanex.account;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import android.app.Activity;
import android.widget.EditText;

/** What the account tests do as a user would, and what they ask the stand-in server. */
final class Screens {
	private static final AtomicInteger SEQ = new AtomicInteger();
	static final String API = "http://api.takeout.example/";

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** A user name and an 11-digit mobile number nobody has registered yet. */
	static String[] newUser() {
		String n = String.format("%08d", (System.currentTimeMillis() * 100 + SEQ.incrementAndGet()) % 100000000L);
		return new String[] { "u" + n, "139" + n };
	}

	/** Status code and body of a call to the stand-in API. */
	static Object[] http(String method, String path, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestMethod(method);
		if (form.length > 0) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(b.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
		}
		return new Object[] { status, body.toString("UTF-8") };
	}

	/** The verify code last texted to the number, or null when none was sent. */
	static String smsCode(String mobile) throws Exception {
		Object[] r = http("GET", "_standin/sms?mobile=" + mobile);
		return (Integer) r[0] == 200 ? new JSONObject((String) r[1]).getString("code") : null;
	}

	/** Registers and activates an account straight at the server (set-up for later jobs). */
	static void activeAccount(String name, String mobile, String password) throws Exception {
		http("POST", "account/register", "userName", name, "mobilePhoneNumber", mobile, "password", password,
				"passwordConfirm", password);
		http("POST", "account/verify/mobile", "accountName", name, "verifyCode", smsCode(mobile));
	}
}
