package com.brivanex.shell;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows fake TabHost and TabActivity (a tab's intent is never started) and
 * cut embedded activities off their ActivityGroup (getParent() is null, finish() does not reach
 * the group). These give the framework's behaviour back, so BrivaNexActivity's tabs start their
 * TabGroupActivity and its children as a device does. Used through @Config(shadows = ...).
 */
public final class DeviceShadows {
	private DeviceShadows() {
	}

	/** The framework's TabHost: tabs start their content through the LocalActivityManager. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** An embedded activity knows its parent, and its finish() goes to the parent. */
	@Implements(Activity.class)
	public static class EmbeddedActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		private Activity mParent() {
			// Read by reflection: this is the field the framework sets when a LocalActivityManager
			// embeds the activity.
			return ReflectionHelpers.getField(real, "mParent");
		}

		@Implementation
		@Override
		protected Activity getParent() {
			// Robolectric's answer wins when it has one; otherwise the embedded parent is
			// returned.
			Activity parent = super.getParent();
			return parent != null ? parent : mParent();
		}

		@Implementation
		@Override
		protected void finish() {
			Activity parent = mParent();
			if (parent != null) {
				// The parent decides what the child's finish does, as on a device.
				parent.finishFromChild(real);
			} else {
				super.finish();
			}
		}
	}

	/**
	 * Groups are themselves embedded in the TabActivity, so they need the same parent and finish
	 * behaviour.
	 */
	@Implements(ActivityGroup.class)
	public static class EmbeddedActivityGroup extends EmbeddedActivity {
	}

	/** TabActivity without Robolectric's detached getTabHost(). */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends EmbeddedActivityGroup {
	}

	/** The launch of an embedded activity asks this with the (here missing) system context. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, because the real check would need the system context, which is absent
			// here.
			return false;
		}
	}
}
