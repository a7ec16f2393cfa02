/*
 * Click handler for a recommended app's download or update button. It asks the download manager to
 * queue the app, then reacts to the returned code with either a confirmation dialog or a toast.
 * Last, it records a statistic that depends on whether the button sat in a list or in a detail
 * view. The fields are package-visible because the WifiConfirmListener built for the dialog reads
 * item and callback from this object.
 */
package com.quararex.recommend.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.stat.StatHelper;
import com.quararex.recommend.task.DownloadManager;

final class DownloadClickListener implements View.OnClickListener {
    final AppInfo item;
    final DownloadCallback callback;
    final Activity activity;
    final Context context;
    final boolean fromList;

    DownloadClickListener(AppInfo item, DownloadCallback callback, Activity activity,
            Context context, boolean downloadFromList) {
        this.item = item;
        this.callback = callback;
        this.activity = activity;
        this.context = context;
        this.fromList = downloadFromList;
    }

    @Override
    public void onClick(View v) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // addTask returns a status code. Only -3, -2, 1 and 0 get a message here; any other value
        // falls through with no feedback.
        int rValue = downloadManager.addTask(item, callback);
        // -3 opens a dialog about the network not being WiFi. The app is enqueued only if the user
        // confirms, through WifiConfirmListener.
        if (rValue == -3) {
            DialogInterface.OnClickListener download = new WifiConfirmListener(this);

            new DialogHelper(activity).showSimpleDialog("提示", "当前网络不是WiFi，确定要下载吗", download);
        } else if (rValue == -2) {
            DialogHelper.showToast(context, item.appName + "已经在下载队列中等待");
        } else if (rValue == 1) {
            DialogHelper.showToast(context, item.appName + "在WiFi联网后将自动下载");
        } else if (rValue == 0) {
            DialogHelper.showToast(context, item.appName + "已经加入队列等待下载");
        }

        // The statistic is counted on every click, whatever code addTask returned, including when
        // the user later declines the dialog.
        if (this.fromList) {
            StatHelper.count("download_from_list");
            StatHelper.reportStatus("download_from_list");
        } else {
            StatHelper.count("download_from_detail");
            StatHelper.reportStatus("download_from_detail");
        }
    }
}
