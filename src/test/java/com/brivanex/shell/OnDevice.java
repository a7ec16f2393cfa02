package com.brivanex.shell;

import static com.brivanex.shops.Shops.nextStarted;
import static com.brivanex.shops.Shops.withText;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.brivanex.BrivaNexActivity;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.UserService;
import com.brivanex.shops.Shops;

/**
 * What the shell's tests and the start share: the device's way of launching the app (the
 * manifest's launcher activity, with real tabs, see DeviceShadows) and using its screens; reading
 * the screen and set-up calls to the stand-in server go through shops.Shops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.RealTabHost.class, DeviceShadows.RealTabSpec.class,
		DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.RealTabActivity.class, DeviceShadows.NoSdkSandbox.class })
public abstract class OnDevice {
	/** The service the app last asked to start, once runStartedService has run it. */
	static ServiceController<? extends Service> service;

	@Before
	public void server() throws Exception {
		standin.StandInServer.start();
	}

	@After
	public void stopService() {
		// The service is static and keeps posting polls. Destroying it keeps those polls out of
		// the next test.
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Starts the activity the manifest names for MAIN/LAUNCHER, as the home screen does. */
	static BrivaNexActivity launch() throws Exception {
		// setPackage keeps the resolution within this app.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class comes from the manifest, so a changed launcher is followed without touching
		// the test.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(type, intent).setup().get();
		// Runs the posted work so the first tab's screen is in place before returning.
		idle();
		return (BrivaNexActivity) a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen shown in the current tab: the current child of the tab's group. */
	static Activity screen(BrivaNexActivity main) {
		// Each tab's content is an ActivityGroup; the screen is that group's current child.
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getCurrentActivity();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the visible view with this text; gives the activity the app then asked to start. */
	static Intent click(Activity screen, String text) {
		View view = withText(screen.getWindow().getDecorView(), text);
		// withText gives null when no such view is shown.
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + screen.getClass().getSimpleName());
		}
		view.performClick();
		idle();
		// Null when the click started nothing.
		return nextStarted();
	}

	/** BACK pressed and released, as the device sends it to the window. */
	static void back(Activity a) {
		// Both halves are sent, since the window may act on either one.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Runs the service the app last asked to start, as the device does. */
	static void runStartedService() throws Exception {
		// Taken from the queue of started services and resolved through the manifest, like
		// launch().
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0);
		service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), started)
				.create().startCommand(0, 1);
		idle();
	}

	static UserService users() {
		return ((BrivaNexApplication) RuntimeEnvironment.getApplication()).getUserService();
	}

	/** A new active account made at the server: { userName, password }. */
	static String[] newAccount() throws Exception {
		String[] user = Shops.newUser();
		// After activeAccount the account signs in with "secret5", the password returned here.
		Shops.activeAccount(user[0], user[1], "secret5");
		return new String[] { user[0], "secret5" };
	}

	/** The status of a GET to the stand-in API with this token. */
	static int status(String path, String token) throws Exception {
		// Shops.call returns the status as its first element.
		return (Integer) Shops.call("GET", path, new String[] { "X-Takeout-Token", token })[0];
	}
}
