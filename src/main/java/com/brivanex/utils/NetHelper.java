package com.brivanex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivanex.R;

import gueei.binding.observables.ObjectObservable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers for the views.
 */
public class NetHelper {

	/**
	 * Loads the image at url on a worker thread and sets the Bitmap on target on the main thread;
	 * when it cannot be loaded the target gets R.drawable.non_logo.
	 */
	public static void LoadImage(final String url, final ObjectObservable target) {
		// Bound to the main looper, so LoadImage can be called from any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// 15 s each for connecting and for reading; a stalled server ends in the
					// fallback image.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					try {
						// Any answer other than 200 leaves bitmap null, and so do bytes
						// decodeStream cannot decode; both give the fallback.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = conn.getInputStream();
							try {
								bitmap = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
						}
					} finally {
						conn.disconnect();
					}
				} catch (Exception ex) {
					Log.e(NetHelper.class.getName(), "LoadImage " + url, ex);
				}
				// target gets either a Bitmap or an Integer resource id, so whatever is bound to
				// it must accept both.
				final Object image = bitmap != null ? bitmap : (Object) R.drawable.non_logo;
				handler.post(new Runnable() {
					public void run() {
						// Set on the main thread because the observable drives views.
						target.set(image);
					}
				});
			}
		}, "LoadImage").start();
	}
}
