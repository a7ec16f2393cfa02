package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

/**
 * Downloads one image into the cache directory, keeps it in ImageLoader's memory cache and hands
 * it to the callback on the main thread.
 */
class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
	private final String url;
	private final String saveDir;
	private final String name;
	private final ImageDownloadCallback callback;

	ImageDownloadTask(Context context, String url, String saveDir, String name,
			ImageDownloadCallback callback) {
		this.url = url;
		this.saveDir = saveDir;
		this.name = name;
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Runs off the main thread; name is both the file name and the memory-cache key.
		return ImageLoader.downloadToFile(url, saveDir, name);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			// Only successes are cached, and softly, so the collector may drop them under memory
			// pressure.
			ImageLoader.memoryCache.put(name, new SoftReference(bitmap));
		}
		// Cleared on failure too, so a later request for the same name can start again.
		ImageLoader.pendingUrls.remove(name);
		if (callback != null) {
			callback.onFinish(bitmap);
		}
	}
}
