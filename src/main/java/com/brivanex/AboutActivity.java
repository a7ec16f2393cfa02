package com.brivanex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen (layout about), opened from the more tab: the app's name, its version and the
 * about text.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without the package info the label shows the prefix alone, with no version after it.
			version = "";
		}
		((TextView) findViewById(R.id.textView2)).setText("版本 " + version);
	}
}
