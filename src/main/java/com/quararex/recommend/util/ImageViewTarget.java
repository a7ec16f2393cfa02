package com.quararex.recommend.util;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The view an image is loaded for, held weakly so a closed screen is not kept alive by a
 * download.
 */
class ImageViewTarget {
	private final WeakReference<ImageView> viewRef;

	ImageViewTarget(ImageView imageView) {
		viewRef = new WeakReference<ImageView>(imageView);
	}

	/**
	 * Null once the view has been collected, so every caller must check.
	 */
	ImageView get() {
		return viewRef.get();
	}
}
