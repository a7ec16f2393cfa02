package com.quararex.recommend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.DownloadManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the SDK tests: a fresh SDK state, the stand-in server and what it received, the device's packages. */
public final class SdkTestSupport {
	private SdkTestSupport() {
	}

	/** Starts the stand-in server and forgets the SDK's process-wide state of earlier tests. */
	public static Application freshSdk() throws Exception {
		standin.StandInServer.start();
		// Cleared so init runs in full again.
		RecommendAPI.bInit = false;
		// Closed before the instance is dropped; after that the old connection can no longer be
		// reached.
		RecommendState.getInstance().closeDatabase();
		// Static singletons are set to null, so the next getInstance builds new ones.
		clear(RecommendState.class, "instance");
		clear(DeviceInfo.class, "instance");
		clear(DownloadManager.class, "instance");
		// tasks of earlier tests whose results were never delivered must not count as running
		java.lang.reflect.Constructor<TaskExecutor> executor = TaskExecutor.class.getDeclaredConstructor();
		executor.setAccessible(true);
		Field f = TaskExecutor.class.getDeclaredField("instance");
		f.setAccessible(true);
		// The constructor is reached through reflection, and the new executor replaces the old one
		// with its running tasks.
		f.set(null, executor.newInstance());
		return RuntimeEnvironment.getApplication();
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// A static field, so there is no target object.
		f.set(null, null);
	}

	/** A unique app id, so a test finds its own requests among those the server kept. */
	public static String uniqueAppId() {
		// Unique within this JVM, so concurrent kinds of requests from earlier tests never match.
		return "t" + System.nanoTime();
	}

	/** The requests of one kind the server kept whose appid parameter (or body appid) is appId. */
	public static JSONArray received(String kind, String appId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://r.recommend.example/standin/received?kind=" + kind)
				.openConnection();
		String text;
		try (InputStream in = c.getInputStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// optJSONArray gives null when the server kept no request of this kind; the result is then
		// empty.
		JSONArray all = new JSONObject(text).optJSONArray(kind), mine = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject e = all.getJSONObject(i);
			JSONObject body = e.optJSONObject("body");
			// Matches the query's appid or, for posted requests, the body's appid.
			if (appId.equals(e.optString("appid")) || (body != null && appId.equals(body.optString("appid")))) {
				mine.put(e);
			}
		}
		return mine;
	}

	/**
	 * Idles the main looper until every task the SDK started has delivered its result (what it sent
	 * has then reached the server), at most 5 s; false if some are still running. Also lets a test end
	 * cleanly: a task whose result is dropped with the test's looper would count as running in later
	 * tests and hold back theirs.
	 */
	public static boolean finishTasks() throws Exception {
		Field f = TaskExecutor.class.getDeclaredField("running");
		f.setAccessible(true);
		Map<?, ?> running = (Map<?, ?>) f.get(TaskExecutor.getInstance());
		for (int i = 0; i < 100; i++) {
			// Idling delivers the results of finished tasks, which removes them from the running
			// map.
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			synchronized (TaskExecutor.getInstance()) {
				for (Object t : running.keySet()) {
					AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) t;
					// Null keys and cancelled tasks do not count as running.
					busy |= task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
				}
			}
			if (!busy) {
				return true;
			}
			// 100 rounds with 50 ms sleeps, at least 5 s in all.
			Thread.sleep(50);
		}
		return false;
	}

	/** The package installed on the device in this version, as the package manager reports it. */
	public static void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		// From now on the shadow package manager reports this package in this version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
