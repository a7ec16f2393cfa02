/*
 * Downloads one app's package file and keeps the shared download item, notifications, database row
 * and download screen in step with it. init looks up the app and its download item by id.
 * prepareData then names the file after a hash of the url and starts the client download, unless
 * the task is already cancelled or aborted. The client drives the callbacks: onStart saves the
 * item and starts a ProgressReporter thread, onProgress tracks the percent, and onComplete or
 * onErrorCode set the item's final status and send reports. processResponse normalises the
 * client's result map.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.DownloadNotifier;
import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.download.DownloadStats;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.HashUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadAppFileTask extends ProgressDownloadTask {
    protected String appId = "";
    protected String appName = "";
    protected ProgressReporter progressReporter;
    /**
     * Byte count last written to the database by onProgress; spaces those writes at least 100 KB
     * apart.
     */
    protected long lastReportedBytes = 0;
    protected AppInfo appInfo = null;
    protected int retryCount = 0;
    /**
     * Latest percent, 0 to 100, written by onProgress and polled from the ProgressReporter thread,
     * hence atomic.
     */
    protected AtomicInteger progress = new AtomicInteger(0);
    /**
     * The shared notification-list entry for this app; other classes read its status field to
     * decide what to start or show.
     */
    protected DownloadItem downloadInfo = null;

    public DownloadAppFileTask(final Context context, final DownloadCallback callback) {
        super(context, callback);
        taskType = 104;
        Log.d("Rmd2.0h","==========Begin DownloadAppFileTask :"+this);
    }

    /**
     * Has to run before the task executes, since it binds appInfo and downloadInfo from the shared
     * lists by id; either stays null if the id is not in that list.
     */
    public void init(String appId, String appName){
        this.appId=appId;
        this.appName=appName;
        appInfo = RecommendState.getInstance().appList.find(this.appId);
        downloadInfo = RecommendState.getInstance().notificationList.find(this.appId);
    }

    @Override
    public boolean isAborted() {

        // Counts as aborted once cancelled or once the item is in status 4 or 6; this reads
        // downloadInfo, so init must have found an item.
        return  cancelled || (downloadInfo.status == 4) || (downloadInfo.status == 6);
    }

    @Override
    public void abort() {
        // Only passes the abort on to the base class when the task is not already cancelled.
        if(!this.isCancelled()){
            super.abort();
        }
    }

    @Override
    protected Map prepareData(final Object[] params) {
        if (downloadInfo != null) {
            DownloadNotifier.getInstance().showStartNotification(downloadInfo);
        }
        // The name depends only on the url, so repeated downloads of one url target the same file.
        fileName = HashUtils.hash(url) + ".apk";
        client.attach(this);
        Map resultObj = null;
        if (!this.isCancelled() && !this.isAborted()) {
            resultObj = client.download(context, url, savePath, fileName, useFileCache);
        } else {
            // No request is made: the result gets errcode 2, and onErrorCode(2) moves the item to
            // status 4 unless it is in 7 or 3.
            resultObj = new HashMap();
            resultObj.put("existreason", 2);
            resultObj.put("errcode", 2);
            this.onErrorCode(2);
        }
        return resultObj;
    }

    @Override
    public void onTotalSize(final long totalSize) {
        super.onTotalSize(totalSize);
        // The reported size only fills an empty total, so a total already known for the item is
        // kept.
        if (downloadInfo != null && downloadInfo.totalSize == 0) {
            downloadInfo.totalSize = totalSize;
        }
    }

    @Override
    public void onStateChange(long totalSize, String path) {
        if (downloadInfo != null) {
            // Treats the file at path as finished: the downloaded size is set equal to the total,
            // and the app's status is refreshed.
            downloadInfo.totalSize = totalSize;
            downloadInfo.downloadedSize = totalSize;
            downloadInfo.savePath = path;
            AppInfo tmpAppInfo = RecommendState.getInstance().findApp(appId);
            if (tmpAppInfo != null) {
                tmpAppInfo.cacheIcon(context);
                RecommendManager.updateAppStatus(tmpAppInfo);
            }
        }
    }

    @Override
    public void onStart(final long totalSize) {
        if (downloadInfo != null) {
            // The parameter shadows the field: the field fills an empty total, while the parameter
            // is stored as the downloaded size.
            if (downloadInfo.totalSize == 0) {
                downloadInfo.totalSize = this.totalSize;
            }
            downloadInfo.downloadedSize = totalSize;
            RecommendDatabase helper = RecommendState.getInstance().getDatabase();
            if (helper != null) {
                helper.saveDownload(downloadInfo);
            }
            DownloadNotifier.getInstance().updateProgress(downloadInfo);

            // Each onStart starts a new reporter thread that pushes notification updates every 1.5
            // s until the task is cancelled.
            progressReporter = new ProgressReporter(this);
            progressReporter.start();
        }
    }

    @Override
    public void onPathReady(String path) {
        if (downloadInfo != null) {
            // While the item waits for wifi and the device is off wifi, the status is left as is;
            // otherwise the item becomes 0 (running) and its notification is updated.
            if (downloadInfo.wifiPending && !NetworkUtil.isWifi()) {
                DownloadStats.reportDownloadClick(appId, downloadInfo.downloadedSize);
                DownloadActivity activity = DownloadActivity.getDownloadActivity();
                if (activity != null) {
                    activity.refreshList();
                }
            } else {
                if (downloadInfo.totalSize == 0) {
                    downloadInfo.totalSize = this.totalSize;
                }
                downloadInfo.status = 0;
                DownloadStats.reportDownloadClick(appId, downloadInfo.downloadedSize);
                DownloadActivity activity = DownloadActivity.getDownloadActivity();
                if (activity != null) {
                    activity.refreshList();
                }
                DownloadNotifier.getInstance().updateProgress(downloadInfo);
                DownloadStats.reportDownloadClick(appId, downloadInfo.downloadedSize);
            }
        }
    }

    @Override
    public void onProgress(final long downloadedSize) {
        if (downloadInfo != null) {
            int curr;
            // Percent of the total: 30 MB of 60 MB gives 50. When the bytes exceed this task's
            // total, the item's total is the divisor instead, and results over 100 are capped. A
            // zero total gives 0.
            if (totalSize == 0) {
                curr = 0;
            } else if (downloadedSize > totalSize) {
                curr = (int) (downloadedSize * 100 / downloadInfo.totalSize);
            } else {
                curr = (int) (downloadedSize * 100 / totalSize);
            }
            if (curr > 100) {
                curr = 100;
            }
            progress.set(curr);
            // The list on screen refreshes only after the percent has moved at least 4 points
            // since the last refresh, e.g. from 10 to 14.
            if ((curr - this.lastPercent >= 4)) {
                if (downloadInfo != null) {
                    downloadInfo.downloadedSize = downloadedSize;
                    DownloadActivity activity = DownloadActivity.getDownloadActivity();
                    if (activity != null) {
                        activity.refreshList();
                    }
                }
                this.lastPercent = curr;
            }
            // The database row is updated only once more than 102400 bytes have arrived since the
            // last write.
            if (downloadedSize - lastReportedBytes > 100 * 1024) {
                RecommendDatabase helper = RecommendState.getInstance().getDatabase();
                if (helper != null) {
                    helper.updateDownloadedBytes(appId, downloadedSize);
                }
                lastReportedBytes = downloadedSize;
            }
        }
    }

    @Override
    public void onComplete(final String path) {
        super.onComplete(path);
        if (downloadInfo != null) {
            // Set first, which also makes the reporter thread stop at its next check.
            this.cancelled = true;
            if (downloadInfo != null) {
                // A file shorter than the item's expected total is treated as error 105, and
                // nothing is marked complete.
                if (this.totalSize<downloadInfo.totalSize) {
                    this.onErrorCode(105);
                    return;
                }

                downloadInfo.downloadedSize = downloadInfo.totalSize;
                downloadInfo.status = 1;
                downloadInfo.savePath = path;
                DownloadNotifier.getInstance().showCompleteNotification(downloadInfo);
                DownloadActivity activity = DownloadActivity.getDownloadActivity();
                if (activity != null) {
                    activity.refreshList();
                }
                RecommendDatabase helper = RecommendState.getInstance().getDatabase();
                if (helper != null) {
                    helper.markDownloadComplete(downloadInfo);
                }
            }
            DownloadStats.reportDownloadSuccess(appId);
            if (this.appInfo != null) {
                this.appInfo.cacheIcon(context);
                RecommendManager.updateAppStatus(appInfo);
                // Sends a success status report for the app in the background.
                TaskExecutor.execute(new DataReportTask(context, null), RecommendParams.buildStatusBundle(appInfo, true), false);
            }
        }
    }

    @Override
    public void onErrorCode(int errCode) {
        super.onErrorCode(errCode);
        // The task is aborted before the item's new status is worked out.
        this.abort();
        Log.d("Rmd2.0h","==========OnFailed :"+ this );
        if (downloadInfo != null) {
            // Error 2 (cancelled) means status 4 unless the item is waiting (3) or in 7. Error 110
            // means 1, as for a completed file. Otherwise, on a failure while the network recorded
            // at start is not ready, a changed network type requeues the item.
            if (errCode == 2) {
                if ((downloadInfo.status != 7) && (downloadInfo.status != 3)) {
                    downloadInfo.status = 4;
                }
            } else if (errCode == 110) {
                downloadInfo.status = 1;
            } else if ((errCode != 1) && !NetworkUtil.isNetworkReady(networkType)) {
                String strCurrentNetworkType = NetworkUtil.getNetworkType();
                Log.d("Rmd2.0h","strCurrentNetworkType:"+strCurrentNetworkType);
                Log.d("Rmd2.0h","prevNetworkType:"+ networkType);

                if (!TextUtils.isEmpty(strCurrentNetworkType)
                        && !TextUtils.isEmpty(networkType)) {
                    Log.d("Rmd2.0h","HasNetWork: true");
                    Log.d("Rmd2.0h","HasNetWork:" + strCurrentNetworkType);
                    if (!networkType.equalsIgnoreCase(strCurrentNetworkType)) {
                        Log.d("Rmd2.0h","Change to Network:" + strCurrentNetworkType);
                        downloadInfo.networkChanged = true;
                        if (!NetworkUtil.isWifi() && RecommendPrefs.isWifiDownloadOnly()) {
                            downloadInfo.wifiPending = true;
                            // Wifi-only and now off wifi: the item waits as 3 until wifi returns;
                            // otherwise it is requeued as 5.
                            downloadInfo.status = 3;
                        } else {
                            downloadInfo.status = 5;
                        }
                        Log.d("Rmd2.0h", "Continue Task in "+ strCurrentNetworkType );
                        // The early return skips the failure notification, the reports and the
                        // scheduled check, because the item is requeued rather than failed.
                        return;
                    }
                } else {
                    Log.d("Rmd2.0h","HasNetWork:false");
                }

            }
            // A running item (0) becomes failed (2) and an item in 6 becomes 4; any other status
            // keeps the value set above.
            if (downloadInfo.status == 0) {
                downloadInfo.status = 2;
            } else if (downloadInfo.status == 6) {
                downloadInfo.status = 4;
            }
            DownloadNotifier.getInstance().updateOnStateChange(downloadInfo);
            DownloadActivity activity = DownloadActivity.getDownloadActivity();
            if (activity != null) {
                activity.refreshList();
            }
            DownloadStats.reportDownloadFailure(appId, errCode);
            if (this.appInfo != null) {
                Bundle bundle = RecommendParams.buildStatusBundle(appInfo, false);
                bundle.putString("reason", String.valueOf(errCode));
                TaskExecutor.execute(new DataReportTask(context, null), bundle, false);
            }

            // On wifi, the manager is asked to schedule another check.
            if (NetworkUtil.isWifi()) {
                RecommendManager.getInstance().scheduleCheck();
            }


        }
    }

    @Override
    protected Map processResponse(Map result) {
        Map resultObj;
        // A null result stays null. A missing errcode becomes 200, and codes other than 1 or 110
        // are kept. A code of 1 or 110 without a "path" becomes 201; otherwise the code and path
        // are kept.
        if (result == null) {
            resultObj = null;
        } else {
            resultObj = result;
            resultObj.put("tasktype", taskType);
            resultObj.put("appkey", appId);
            Integer errCode = (Integer) resultObj.get("errcode");
            if (errCode == null) {
                setErrorCode(200, resultObj);
            } else if ((errCode.intValue() != 1)
                    && (errCode.intValue() != 110)) {
                setErrorCode(errCode.intValue(), resultObj);
            } else {
                String path = (String) resultObj.get("path");
                if (path == null) {
                    setErrorCode(201, resultObj);
                } else {
                    setErrorCode(errCode.intValue(), resultObj);
                    resultObj.put("path", path);
                }
            }
        }
        return resultObj;
    }

}
