/*
 * Dialog button handler that pauses each eligible download in the shared notification list: it
 * aborts the item's task, marks the item paused with status 3, and saves it when a database
 * exists.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.task.RequestTask;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;

class PauseAllClickListener implements DialogInterface.OnClickListener {
	final DownloadActivity activity;
	
	PauseAllClickListener(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DownloadList downloadList = RecommendState.getInstance().notificationList;
		for (int i = 0; i < downloadList.size(); i++) {
			DownloadItem item = downloadList.get(i);
			// Items with status 1, 2, 4 or 7 are left unchanged, as are null entries.
			if ((item != null) && (item.status != 1) && (item.status != 2)
					&& (item.status != 7) && (item.status != 4)) {
				if (item != null) {
					RequestTask task = TaskExecutor.getInstance().findTask(item.taskId);
					// When findTask returns null, only the item's state is changed and saved.
					if (task != null) {
						task.abort();
					}
					// 更改状态为暂停
					item.paused = true;
					item.status = 3;
					RecommendDatabase db = RecommendState.getInstance().getDatabase();
					if (db != null) {
						db.saveDownload(item);
					}
				}
			}
		}
	}
}
