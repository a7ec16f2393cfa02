/*
 * Dialog handler that restarts a download whose saved file failed the size check in
 * RecommendHelper.openFileOrPrompt. It finds the download record by file path, deletes the file,
 * cancels the record's notification, attaches the new callback and hands the record back to the
 * download manager.
 */
package com.quararex.recommend.download;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.util.FileUtils;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.DownloadManager;

import java.lang.ref.WeakReference;

final class RedownloadListener implements DialogInterface.OnClickListener {
    final String filePath;
    final Activity activity;
    final DownloadCallback callback;

    RedownloadListener(String filePath, Activity activity, DownloadCallback callback) {
        this.filePath = filePath;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 删除旧文件后重新下载
        DownloadItem downloadItem = RecommendState.getInstance().notificationList.findByPath(filePath);
        // If no record matches the path, clicking does nothing.
        if (downloadItem != null) {
            FileUtils.deleteFile(downloadItem.savePath);
            Context context = activity.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(downloadItem.taskId);
            // The callback is held only through a WeakReference. cancelled is cleared before
            // updateState, so the manager does not see the record as still cancelled.
            downloadItem.callbackRef = new WeakReference<DownloadCallback>(callback);
            downloadItem.cancelled = false;

            DownloadManager.getInstance().updateState(downloadItem);
        }
    }
}
