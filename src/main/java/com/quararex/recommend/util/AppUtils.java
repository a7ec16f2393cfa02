package com.quararex.recommend.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * What the host app's manifest declares, installed versions, and the install prompt.
 */
public class AppUtils {

	/** True when the host app declares the activity className. */
	public static boolean hasActivity(Context context, String className) {
		try {
			// An undeclared class makes the lookup throw NameNotFoundException, which is the false
			// answer.
			context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** True when the host app's manifest asks for the permission. */
	public static boolean hasPermission(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// The array is null when the manifest requests no permissions.
			if (info.requestedPermissions != null) {
				for (String p : info.requestedPermissions) {
					// This is an exact match on the declared name, and declared is not the same as
					// granted at run time.
					if (p.equals(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/** Opens the system installer for the APK file. */
	public static void installApk(Context context, String apkPath) {
		if (context == null || apkPath == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// Needed when context is not an activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The installed version code of the package, 0 when it is not installed. */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 also means not installed, so callers cannot tell the two apart.
			return 0;
		}
	}
}
