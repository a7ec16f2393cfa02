/*
 * Click handler for an app that is already downloaded. It looks up the app's download record by
 * app id and, if one exists, passes the saved file path to RecommendHelper.openFile and reports an
 * install for that app id.
 */
package com.quararex.recommend.download;

import android.app.Activity;
import android.view.View;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendState;

final class OpenClickListener implements View.OnClickListener {
    final AppInfo item;
    final Activity activity;
    final DownloadCallback callback;

    OpenClickListener(AppInfo item, Activity activity, DownloadCallback callback) {
        this.item = item;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        DownloadItem downloadItem = RecommendState.getInstance().findNotification(item.appId);

        // With no record the click does nothing. reportInstall runs after openFile returns,
        // whether openFile started the installer or showed the redownload prompt.
        if (downloadItem != null) {
            RecommendHelper.openFile(activity, callback, downloadItem.savePath);
            DownloadStats.reportInstall(item.appId);
        }
    }
}
