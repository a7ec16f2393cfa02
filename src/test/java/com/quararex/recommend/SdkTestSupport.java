package com.quararex.recommend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task2.DownloadManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the SDK tests: a fresh SDK state, the stand-in server and what it received. */
public final class SdkTestSupport {
	private SdkTestSupport() {
	}

	/** Starts the stand-in server and forgets the SDK's process-wide state of earlier tests. */
	public static Application freshSdk() throws Exception {
		standin.StandInServer.start();
		RecommendAPI.bInit = false;
		RecommendState.getInstance().closeDatabase();
		clear(RecommendState.class, "instance");
		clear(DeviceInfo.class, "instance");
		clear(DownloadManager.class, "instance");
		// tasks of earlier tests whose results were never delivered must not count as running
		java.lang.reflect.Constructor<TaskExecutor> executor = TaskExecutor.class.getDeclaredConstructor();
		executor.setAccessible(true);
		Field f = TaskExecutor.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, executor.newInstance());
		return RuntimeEnvironment.getApplication();
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** A unique app id, so a test finds its own requests among those the server kept. */
	public static String uniqueAppId() {
		return "t" + System.nanoTime();
	}

	/** The requests of one kind the server kept whose appid parameter (or body appid) is appId. */
	public static JSONArray received(String kind, String appId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://r.recommend.example/standin/received?kind=" + kind)
				.openConnection();
		String text;
		try (InputStream in = c.getInputStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		JSONArray all = new JSONObject(text).optJSONArray(kind), mine = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject e = all.getJSONObject(i);
			JSONObject body = e.optJSONObject("body");
			if (appId.equals(e.optString("appid")) || (body != null && appId.equals(body.optString("appid")))) {
				mine.put(e);
			}
		}
		return mine;
	}

	/** Idles the main looper until the condition holds (background work included), at most 10 s. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
