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

	/**
	 * Pauses every download not in status 1, 2, 4 or 7. It aborts the running task if there is
	 * one, marks the item paused with status 3, and saves it when a database is available.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DownloadList ns = RecommendState.getInstance().notificationList;
		// size() is read on each pass, so the loop follows the list length as it stands.
		for (int i = 0; i < ns.size(); i++) {
			DownloadItem nr = ns.get(i);
			if ((nr != null) && (nr.status != 1) && (nr.status != 2)
					&& (nr.status != 7) && (nr.status != 4)) {
				if (nr != null) {
					RequestTask mRequest = TaskExecutor.getInstance().findTask(nr.taskId);
					if (mRequest != null) {
						mRequest.abort();
					}
					// 更改状态为暂停
					nr.paused = true;
					nr.status = 3;
					RecommendDatabase db = RecommendState.getInstance().getDatabase();
					if (db != null) {
						db.saveDownload(nr);
					}
				}
			}
		}
	}
}
