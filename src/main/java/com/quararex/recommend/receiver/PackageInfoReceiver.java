/*
 * Forwards package added, removed and replaced broadcasts to a PackageChangeListener, and reports
 * a replaced package as an add. getInstance lazily builds one shared receiver backed by a
 * PackageChangeHandler. register and unregister fall back to that shared receiver when given null,
 * so callers such as AppListActivity can pass null to both and reach the same object.
 */
package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PackageInfoReceiver extends BroadcastReceiver
{
	private PackageChangeListener listener = null;

	private static IntentFilter	packageFilter;
    private static PackageInfoReceiver instance = null;
	
	public PackageInfoReceiver(PackageChangeListener listener) {
		this.listener = listener;
	}
	
	public static PackageInfoReceiver getInstance(Context context) {
		if(instance == null) {
			Context appContext = context.getApplicationContext();
			PackageChangeHandler handler = new PackageChangeHandler();
			instance = new PackageInfoReceiver(handler);
		}
		return instance;
	}
	
	public static void register(Context context, PackageInfoReceiver recv)
	{
		packageFilter = new IntentFilter();
		// Package broadcasts carry a package: URI as their data, so the filter must declare this
		// scheme or none of the three actions would match.
		packageFilter.addDataScheme("package");
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		if(recv == null) {
			recv = getInstance(context);
		}
		// Registration and unregistration both use the application context, so the pair always
		// acts on the same context whichever activity calls them.
		Context appContext = context.getApplicationContext();
		appContext.registerReceiver(recv, packageFilter);
	}

	public static void unregister(Context context, PackageInfoReceiver recv)
	{
		if(recv == null) {
			recv = getInstance(context);
		}
		Context appContext = context.getApplicationContext();
		appContext.unregisterReceiver(recv);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (Intent.ACTION_PACKAGE_ADDED.equals(action))
		{
			if(listener != null) {
				listener.onPackageAdded();
			}
		}
		else if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
		{
			if(listener != null) {
				listener.onPackageRemoved();
			}
		}
		else if (Intent.ACTION_PACKAGE_REPLACED.equals(action))
		{
			if(listener != null) {
				listener.onPackageAdded();
			}
		}
	}
}
