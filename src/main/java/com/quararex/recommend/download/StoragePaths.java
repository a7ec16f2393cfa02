package com.quararex.recommend.download;

import android.os.Environment;

import java.io.File;

/**
 * The SDK's directories on external storage: downloaded APKs and the image cache.
 */
public class StoragePaths {

	private static String dir(String name) {
		// Each call creates the folder again, so a deleted directory comes back on the next call.
		File dir = new File(Environment.getExternalStorageDirectory(), "snda/rmd/" + name);
		// The path is returned whether or not mkdirs succeeds, for example when storage is
		// unmounted.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Where APKs are saved. */
	public static String getDefaultSavePath() {
		return dir("apk");
	}

	/** Where icons and screenshots are cached. */
	public static String getImageCachePath() {
		return dir("image");
	}
}
