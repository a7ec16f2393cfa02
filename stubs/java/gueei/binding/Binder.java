// Stand-in for gueei.binding.Binder (Android-Binding library).
package gueei.binding;

import android.app.Application;

/**
 * init() readies the library for the application; the stand-in's binder needs nothing from it, so
 * it does nothing.
 */
public class Binder {
	public static void init(Application app) {
	}
}
