package com.quararex.recommend.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a downloaded image on its target view, if the view is still there.
 */
class ImageDownloadCallback {
	private final ImageViewTarget target;

	/**
	 * The ImageView argument is not stored; only the weak target is.
	 */
	ImageDownloadCallback(ImageView imageView, ImageViewTarget target) {
		this.target = target;
	}

	void onFinish(Bitmap bitmap) {
		ImageView view = target.get();
		// The view may be gone by now, and a null bitmap leaves the current image in place.
		if (view != null && bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}
}
