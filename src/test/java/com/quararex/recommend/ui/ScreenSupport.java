package com.quararex.recommend.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quararex.recommend.DownloadNotifier;
import com.quararex.recommend.SdkTestSupport;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.download.RecommendHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Steps the SDK screen tests share: the SDK started as the host starts it, waits, views by name. */
final class ScreenSupport {
	private ScreenSupport() {
	}

	/** A fresh SDK, initialised as the host app does, with its notifier bound to this test's application. */
	static Application startSdk(String appId) throws Exception {
		Application app = SdkTestSupport.freshSdk();
		RecommendAPI.init(app, appId, "0");
		// The static instance is replaced on every start, so a notifier made in an earlier test is
		// never reused.
		Constructor<DownloadNotifier> c = DownloadNotifier.class.getDeclaredConstructor();
		c.setAccessible(true);
		Field f = DownloadNotifier.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, c.newInstance());
		return app;
	}

	/** Lets time pass on the main looper (the SDK's 400 ms download loop included) until the condition holds, at most 40 s of looper time. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 400 steps of 100 ms give the 40 s of looper time. The condition is checked after each
		// step, and false comes back only when it never held.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return true;
			}
			// Real time for background threads to run, up to 20 s over all steps.
			Thread.sleep(50);
		}
		return false;
	}

	static View view(Activity activity, String name) {
		// Views are found by resource name through RecommendHelper, not by R constants.
		return activity.findViewById(RecommendHelper.getViewId(activity, name));
	}

	static View view(View parent, String name) {
		return parent.findViewById(RecommendHelper.getViewId(parent.getContext(), name));
	}

	static String text(View parent, String name) {
		return ((TextView) view(parent, name)).getText().toString();
	}

	static String text(Activity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}
}
