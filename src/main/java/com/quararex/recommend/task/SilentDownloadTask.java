package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;

/**
 * A download retried in the background after a failure: it keeps the item's state and the store
 * up to date like DownloadAppFileTask but shows no progress notification while it runs.
 */
public class SilentDownloadTask extends DownloadAppFileTask {

	public SilentDownloadTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
	}

	/**
	 * Does the same size fill-in, start position and database save as the parent, but shows no
	 * notification and starts no ProgressReporter.
	 */
	@Override
	public void onStart(final long startPos) {
		if (downloadInfo != null) {
			if (downloadInfo.totalSize == 0) {
				downloadInfo.totalSize = this.totalSize;
			}
			downloadInfo.downloadedSize = startPos;
			RecommendDatabase helper = RecommendState.getInstance().getDatabase();
			if (helper != null) {
				helper.saveDownload(downloadInfo);
			}
		}
	}
}
