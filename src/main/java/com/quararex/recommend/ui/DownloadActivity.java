/*
 * Shows the shared download list from RecommendState in a ListView and lets the user act on each
 * DownloadItem by tapping a row or through a context menu built from the item's status. Each
 * action changes the item's status field, optionally saves it through RecommendDatabase or aborts
 * its RequestTask, then sends message 0 to the handler to ask for a redraw. startDownload is the
 * common entry for starting: it sets status 5 at once, or asks first through a DialogHelper dialog
 * when the device is not on WiFi and WiFi-only downloading is set. The WiFi-only setting is
 * written by updateWifiIcon and read back through RecommendPrefs. The static instance lets other
 * code reach the live activity.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.recommend.DownloadNotifier;
import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.task.RequestTask;
import com.quararex.recommend.util.FileUtils;
import com.quararex.recommend.util.PrefsUtils;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.listview.DownloadAdapter;
import com.quararex.recommend.stat.StatHelper;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;

import java.lang.ref.WeakReference;

public class DownloadActivity extends DownloadApkActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older instance being destroyed after a newer one was created does not wipe the newer
     * reference.
     */
    private static DownloadActivity instance = null;

    private ListView listView = null;
    DownloadAdapter adapter = null;
    Toast toast = null;

    /**
     * Message 0 on this handler is the refresh request sent after every status change in this
     * class and by refreshList.
     */
    Handler handler = new RefreshHandler(this);

    /**
     * Scheduled once, 2000 ms after onCreate has wired up the list.
     */
    private Runnable refreshRunnable = new DownloadProgressRunnable(this);

    /**
     * Posted 2000 ms after the "cancelling" toast appears; restartDownload only shows a toast
     * while the toast field is null.
     */
    private Runnable resetToastRunnable = new ResetToastRunnable(this);

    public static DownloadActivity getDownloadActivity() {
        return instance;
    }

    /**
     * Both layouts must be found; if either lookup fails nothing changes. Otherwise exactly one of
     * the two is visible afterwards.
     */
    private void setListVisible(boolean visible) {
        LinearLayout layoutList = (LinearLayout) findViewById(RecommendHelper
                .getViewId(this, "layout_listview"));
        LinearLayout layoutNoRecord = (LinearLayout) findViewById(RecommendHelper
                .getViewId(this, "layout_norecord"));
        if (layoutList == null || layoutNoRecord == null) {
            return;
        }
        if (visible) {
            layoutList.setVisibility(View.VISIBLE);
            layoutNoRecord.setVisibility(View.GONE);
        }
        else {
            layoutList.setVisibility(View.GONE);
            layoutNoRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets other code request the same message-0 refresh that the actions in this class use.
     */
    public void refreshList() {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RecommendHelper.getLayoutId(this,
                "sdw_recommend_download_list"));
        instance = this;

        // Writes the current preference back and picks the matching icon before the list is set
        // up.
        updateWifiIcon(RecommendPrefs.isWifiDownloadOnly());

        listView = (ListView) findViewById(RecommendHelper.getViewId(this,
                "download_list"));
        // Without the list view, none of the adapter, listeners, back button, delayed refresh or
        // stat count is set up.
        if (listView == null) {
            // 找不到列表view，显示没有记录
            setListVisible(false);
        }
        else {
            DownloadList notificationList = RecommendState.getInstance().notificationList;
            adapter = new DownloadAdapter(this);
            adapter.setDownloadList(notificationList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            registerForContextMenu(listView);
            // A null or empty shared list shows the no-record layout, although the adapter is
            // still attached.
            if (notificationList == null || notificationList.size() == 0) {
                setListVisible(false);
            }
            else {
                setListVisible(true);
            }

            Button backButton = (Button) findViewById(RecommendHelper.getViewId(
                    this, "back"));
            if (backButton != null) {
                backButton.setOnClickListener(new BackButtonListener(this));
            }

            ImageView wifiImg = (ImageView) findViewById(RecommendHelper
                    .getViewId(this, "image_wifi_status"));
            if (wifiImg != null) {
                wifiImg.setOnClickListener(new WifiClickListener(this));
            }

            handler.postDelayed(refreshRunnable, 2000);

            StatHelper.count("into_downloadActivity");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e) {
            return;
        }
        // Uses the long-pressed row position to fetch the item. A null item gets no menu.
        DownloadItem item = (DownloadItem) listView.getAdapter()
                .getItem(info.position);
        // The menu item ids added here (2 to 8) are the cases handled in onContextItemSelected.
        // The "WIFI下载" entry is only offered when the device is not on WiFi. Status 6 offers only
        // delete, and any status outside 0 to 6 gets no entries.
        if (item != null) {
            // 根据状态分别创建菜单
            if (item.status == 0) {
                menu.add(0, 2, 0, "暂停下载");
                menu.add(0, 4, 0, "删除该软件");
            }
            else if (item.status == 2 || item.status == 4) {
                menu.add(0, 3, 0, "继续下载");
                if (!NetworkUtil.isWifi()) {
                    menu.add(0, 8, 0, "WIFI下载");
                }
                menu.add(0, 5, 0, "重新下载");
                menu.add(0, 4, 0, "删除该软件");
            }
            else if (item.status == 1) {
                menu.add(0, 6, 0, "安装软件");
                menu.add(0, 4, 0, "删除该软件");
            }
            else if (item.status == 3) {
                menu.add(0, 7, 0, "立即下载");
                menu.add(0, 4, 0, "删除该软件");
            }
            else if (item.status == 5) {
                menu.add(0, 2, 0, "取消下载");
                if (!NetworkUtil.isWifi()) {
                    menu.add(0, 8, 0, "WIFI下载");
                }
                menu.add(0, 4, 0, "删除该软件");
            }
            else if (item.status == 6) {
                menu.add(0, 4, 0, "删除该软件");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        long id = info.id;
        // The row id from the menu info is cast to int and used as the index into the adapter.
        // Returning false for a missing item lets normal menu handling continue.
        DownloadItem downloadItem = adapter.getDownloadItem((int) id);

        if (downloadItem == null) {
            return false;
        }
        switch (item.getItemId()) {
        // Id 2 serves both "暂停下载" for status 0 and "取消下载" for status 5, because pauseDownload
        // accepts both statuses.
        case 2: // 暂停下载
            pauseDownload(downloadItem);
            break;
        case 3: // 继续下载
        {
            restartDownload(downloadItem);
            break;
        }
        case 4: // 删除该软件
            deleteApp(downloadItem);
            break;
        case 5: // 重新下载
            StatHelper.reportStatus("download_from_manager");
            // 重置下载进度为0
            downloadItem.downloadedSize = 0;
            // Unlike restartDownload, this path does not clear fromHtml or set callbackRef, and it
            // passes showStatus false after resetting the downloaded size.
            startDownload(downloadItem, false);
            break;
        case 6: // 安装软件
            if (downloadItem.savePath != null) {
                RecommendHelper.openFile(this, this, downloadItem.savePath);
            }
            break;
        case 7: // 立即下载
            restartDownload(downloadItem);
            break;
        case 8: // 使用WIFI下载
            // Only marks the item as waiting for WiFi (wifiPending, status 3) and updates its
            // notification; nothing is started or aborted, and items in status 0 are left alone.
            if (downloadItem != null && downloadItem.status != 0) {
                downloadItem.wifiPending = true;
                downloadItem.status = 3;
                DownloadNotifier.getInstance().updateOnStateChange(
                        downloadItem);
            }
            break;
        }
        return true;
    }

    private void startDownload(DownloadItem downloadItem, boolean showStatus) {
        // Starting here means setting showStatus and status 5 and posting the refresh; this method
        // creates no task itself.
        if (NetworkUtil.isWifi() || !RecommendPrefs.isWifiDownloadOnly()) {
            downloadItem.showStatus = showStatus;
            downloadItem.status = 5;
            handler.sendEmptyMessage(0);
        }
        else {
            // 询问一下是否继续下载
            StartDownloadListener startDownListener = new StartDownloadListener(
                    this, downloadItem);
            ContinueDownloadListener continueDownListener = new ContinueDownloadListener(
                    this, downloadItem);

            // Items already at status 3 get a plain confirm dialog. All others also get a neutral
            // "WIFI下载" button wired to ContinueDownloadListener.
            if (downloadItem.status == 3) {
                DialogHelper helper = new DialogHelper(this);
                helper.showDialog("提示",
                        "当前网络不是WiFi，确定要下载吗", startDownListener, null, null);
            }
            else {
                DialogHelper helper = new DialogHelper(this);
                helper.setNeutralText("WIFI下载");
                helper.showDialog("提示",
                        "当前网络不是WiFi，确定要下载吗", startDownListener, null,
                        continueDownListener);
            }
        }
    }

    private void restartDownload(DownloadItem downloadItem) {
        // 正在取消中，忽略这次下载
        if (downloadItem.status == 6) {
            // While an item is still cancelling (status 6), at most one toast is shown until the
            // toast field is cleared again. No download is started.
            if (toast == null) {
                toast = Toast.makeText(this.getApplicationContext(), "正在取消下载，请稍候...",
                        Toast.LENGTH_SHORT);
                toast.show();
                handler.postDelayed(resetToastRunnable, 2000);
            }
            return;
        }
        StatHelper.reportStatus("download_from_manager");
        // Keeps an existing callbackRef and only supplies this activity as a weak reference when
        // none is set, so a long-lived item does not keep the activity alive.
        downloadItem.fromHtml = false;
        // 确保activity给设置
        if (downloadItem.callbackRef == null) {
            downloadItem.callbackRef = new WeakReference<>(this);
        }
        startDownload(downloadItem, true);
    }

    /**
     * Sets status 6, then aborts the task found by taskId. If no task is found, the item goes
     * straight to status 4. Either status is saved when a database is available, and a refresh is
     * requested. Any other status returns without any change or refresh.
     */
    private void pauseDownload(DownloadItem downloadItem) {
        // 取消下载 (status 5) takes a queued item out of the queue the same way
        if (downloadItem == null || (downloadItem.status != 0 && downloadItem.status != 5)) {
            return;
        }
        if (downloadItem != null) {
            downloadItem.status = 6;
            RequestTask download = TaskExecutor.getInstance().findTask(
                    downloadItem.taskId);
            if (download != null) {
                download.abort();
            }
            else {
                downloadItem.status = 4;
            }
            final RecommendDatabase db = RecommendState.getInstance()
                    .getDatabase();
            if (db != null) {
                db.saveDownload(downloadItem);
            }
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Order matters: pausing first aborts any running task before the file is deleted. The item is
     * then removed from the shared list and the database, the matching AppInfo is refreshed, and
     * its notification is cancelled.
     */
    public void deleteApp(DownloadItem downloadItem) {
        if (downloadItem != null) {
            pauseDownload(downloadItem);
            downloadItem.status = 7;
            // 删除apk文件
            FileUtils.deleteFile(downloadItem.savePath);

            final RecommendState state = RecommendState.getInstance();
            DownloadList list = state.notificationList;

            list.remove(downloadItem.appId);
            RecommendDatabase db = state.getDatabase();
            if (db != null) {
                db.deleteItem(downloadItem.appId);
            }
            AppInfo info = state.findApp(downloadItem.appId);
            if (info != null) {
                info.updateStatus(getApplicationContext());
                RecommendManager.updateAppStatus(info);
            }

            DownloadNotifier.getInstance().cancelNotification(downloadItem.taskId);

            // 已经没有下载任务，则切换显示，没有下载记录
            if (adapter.getCount() == 0) {
                // The list switches to the no-record layout once the adapter is empty.
                setListVisible(false);
            }
            // The overall download notification is cancelled only when nothing is running or
            // waiting.
            if (list.getRunningCount() == 0 && list.getWaitingCount() == 0) {
                DownloadNotifier.getInstance().cancelDownloadNotification();
            }

            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        // Ignores clicks on an empty or missing adapter and positions past the last row, for
        // example position 3 when getCount() is 3.
        if (adapter == null || adapter.getCount() == 0
                || position > adapter.getCount() - 1) {
            return;
        }

        final DownloadItem downloadItem = adapter.getDownloadItem(position);
        if (downloadItem == null) {
            return;
        }
        // Tapping repeats the main menu action: status 0 pauses, status 2, 4 or 6 restarts (status
        // 6 only shows the cancelling toast), status 1 installs, and status 3 restarts. Status 5
        // and any other value do nothing on a tap.
        if (downloadItem.status == 0) {
            // 暂停下载
            pauseDownload(downloadItem);
        }
        else if (downloadItem.status == 4 || downloadItem.status == 2
                || downloadItem.status == 6) {
            // 继续下载(重新下载)
            restartDownload(downloadItem);
        }
        else if (downloadItem.status == 1) {
            // 安装软件
            RecommendHelper.openFile(this, this, downloadItem.savePath);
        }
        else if (downloadItem.status == 3) {
            // Clearing wifiPending off WiFi lets startDownload ask the user instead of leaving the
            // item waiting.
            if (!NetworkUtil.isWifi()) {
                // 如果当前不是wifi，重置wifiPending状态
                downloadItem.wifiPending = false;
            }
            restartDownload(downloadItem);
        }
    }

    /**
     * Persists the flag as 1 or 0 under "b_wifi_download" in "recommend_settings_prefs" and swaps
     * the icon. The write is skipped when the icon view is missing or appContext is null.
     */
    private void updateWifiIcon(boolean wifiOn) {
        ImageView wifiImg = (ImageView) findViewById(RecommendHelper
                .getViewId(getApplicationContext(), "image_wifi_status"));
        if (wifiImg != null) {
            Context appContext = RecommendState.getInstance().appContext;
            if (appContext != null) {
                PrefsUtils.put(appContext, "recommend_settings_prefs",
                        "b_wifi_download", wifiOn ? 1 : 0);
            }
            if (!wifiOn) {
                wifiImg.setImageResource(RecommendHelper.getDrawableId(
                        getApplicationContext(), "sdw_wifi_off"));
            }
            else {
                wifiImg.setImageResource(RecommendHelper.getDrawableId(
                        getApplicationContext(), "sdw_wifi_on"));
            }
        }
    }

    public void toggleWifiDownload() {
        // isWifiOnly holds the old value, so the toast describes the new mode. For example, old
        // true means the toast says downloads now run on any network.
        boolean isWifiOnly = RecommendPrefs.isWifiDownloadOnly();

        updateWifiIcon(!isWifiOnly);

        // 显示一个信息
        if (isWifiOnly) {
            DialogHelper.showToast(getApplicationContext(), "所有网络环境下均下载");
        }
        else {
            DialogHelper.showToast(getApplicationContext(), "仅使用WiFi的时候下载");
        }

        // 更新所有正在下载的任务
        isWifiOnly = RecommendPrefs.isWifiDownloadOnly();
        final DownloadList downloadList = RecommendState.getInstance().notificationList;
        if (downloadList.size() != 0) {
            if (isWifiOnly) {
                if (!NetworkUtil.isWifi()) {
                    PauseAllClickListener pauseAllListener = new PauseAllClickListener(
                            this);
                    DialogHelper dialogHelper = new DialogHelper(this);
                    dialogHelper.showSimpleDialog("提示",
                            "正在下载的任务是否需要设置为WIFI下载？", pauseAllListener);
                }
            }
        }
    }
}
