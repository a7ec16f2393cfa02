/*
 * Deletes each entry directly under the activity's cache directory; File.delete fails on non-empty
 * subdirectories, so those and their contents remain.
 */
package com.quararex.recommend.ui;

import android.view.View;

import java.io.File;

class ClearCacheClickListener implements View.OnClickListener {
	final TestActivity activity;

	ClearCacheClickListener(TestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		File cacheDir = activity.getCacheDir();
		File[] cacheFiles = cacheDir.listFiles();
		for (File file : cacheFiles) {
			file.delete();
		}
	}
}
