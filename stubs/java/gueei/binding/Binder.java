package gueei.binding;

import android.app.Application;

/**
 * Stand-in for gueei.binding.Binder of the Android-Binding library: init() records the
 * application; it may be called again (each Robolectric test makes a new Application) and keeps
 * the latest one.
 */
public class Binder {
	private static volatile Application application;

	public static void init(Application app) {
		application = app;
	}

	public static Application getApplication() {
		return application;
	}
}
