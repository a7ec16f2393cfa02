/*
 * Handles download task results that reach onTaskResult in RecmdAppActivity, acting only on task
 * type 104. An errcode of 110 on the error path is treated as a finished download. In that case
 * the item moves to status 1, the matching AppInfo status moves from 3 to 1 or from 2 to 0, the
 * completion notification is shown, the file is opened or prompted, and an install report is sent.
 * Other error codes show a failure toast. On success, a non-empty path is opened.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.recommend.DownloadNotifier;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.download.DownloadStats;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.store.RecommendState;

import java.util.Map;

/**
 * 处理APP的下载安装
 */
public class DownloadApkActivity extends RecmdAppActivity {

    @Override
    public void onTaskError(Map attributes) {
        super.onTaskError(attributes);
        // Unboxing throws if tasktype is absent, but onTaskResult only calls this method when
        // tasktype is non-null.
        int type = (Integer) attributes.get("tasktype");
        if (type == 104) {
            Integer errCode = (Integer) attributes.get("errcode");
            // 如果是下载成功了，则执行安装动作
            if (errCode == 110) {
                String appid = (String) attributes.get("appkey");
                final DownloadItem item = RecommendState.getInstance()
                        .findNotification(appid);
                if (item != null) {
                    // 显示下载成功
                    DownloadNotifier.getInstance()
                            .showCompleteNotification(item);
                    item.status = 1;

                    AppInfo info = RecommendState.getInstance().findApp(
                            appid);
                    if (info != null) {
                        // Only statuses 3 and 2 are remapped; any other AppInfo status is left
                        // unchanged.
                        if (info.status == 3) {
                            info.status = 1;
                        }
                        else if (info.status == 2) {
                            info.status = 0;
                        }
                    }
                }

                String filepath = (String) attributes.get("path");
                // The file is opened even when no matching notification item was found.
                RecommendHelper.openFileOrPrompt(this, this, filepath, false);

                // 上报一次下载成功的信息
                DownloadStats.reportInstall(appid);
            }
            else {
                Context context = this;
                String appkey = (String) attributes.get("appkey");
                if (appkey != null) {
                    AppInfo app = RecommendState.getInstance()
                            .getAppList().find(appkey);
                    // When the app name is known, the toast includes it along with the HttpClient
                    // message for the code. Returning here skips the status update below, so only
                    // the generic-message path sets the item to status 2.
                    if (app != null && app.appName != null) {
                        DialogHelper.showToast(
                                context,
                                app.appName
                                        + "下载失败:"
                                        + HttpClient
                                                .getMessage(errCode));
                        return;
                    }
                }
                DialogHelper.showToast(context, "下载失败，请稍后重试");

                // 更新交互状态
                appkey = (String) attributes.get("appkey");
                final DownloadItem item = RecommendState.getInstance().notificationList
                        .find(appkey);
                if (item != null) {
                    item.status = 2;
                }

            }
        }
    }

    @Override
    public void onTaskSuccess(Map attributes) {
        super.onTaskSuccess(attributes);
        int type = (Integer) attributes.get("tasktype");
        if (type == 104) {
            String filepath = (String) attributes.get("path");
            // An empty or null path does nothing.
            if (!TextUtils.isEmpty(filepath)) {
                RecommendHelper.openFileOrPrompt(this, this, filepath, false);
            }
        }
    }
}
