/*
 * Adapter that gives a Gallery one image view per relative image URL, loading each through
 * ImageLoader with the shared image cache path and sizing it to a fixed thumbnail width.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.download.StoragePaths;

/**
 * 
 * gallery对应的图片适配器
 * 
 */
class GalleryImageAdapter extends BaseAdapter {
	private float density;
	private final int thumbWidth;// 缩略图宽度
	final AppDetailActivity activity;
	private Context context;
	private String[] imageUrls;// 图片地址数组

	GalleryImageAdapter(AppDetailActivity activity, Context context,
			String[] imageUrls) {
		super();
		this.activity = activity;
		this.thumbWidth = 140;
		this.context = context;
		this.imageUrls = imageUrls;
		density = this.context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
		return imageUrls.length;
	}

	@Override
	public Object getItem(int pos) {
		return imageUrls[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A new view is built on every call; convertView is not reused.
		ImageView imageView = new ImageView(context);
		final String relativeUrl = imageUrls[pos];
		// Null or empty entries show no image instead of requesting a bare host URL.
		if (relativeUrl != null && !"".equals(relativeUrl)) {
			ImageLoader.display(context, imageView,
					"http://res.images.example" + relativeUrl,
					StoragePaths.getImageCachePath());
		} else {
			imageView.setImageDrawable(null);
		}

		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Width in pixels is 140 times the screen density, truncated, so density 1.5 gives 210;
		// height fills the gallery.
		imageView.setLayoutParams(new Gallery.LayoutParams(
				(int) (thumbWidth * density), Gallery.LayoutParams.FILL_PARENT));
		return imageView;
	}

}
