/*
 * Opens the main recommendation list web page. On creation it asks RecommendManager to refresh the
 * app name list, upload the action log and app info, and check notifications. It also registers a
 * PackageInfoReceiver and a NetworkReceiver, and unregisters both in onDestroy. initViews loads
 * the stored app list after the base class has started loading the page.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.receiver.NetworkReceiver;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.store.RecommendState;

public class HtmlAppListActivity extends HtmlBaseActivity {
    private static HtmlAppListActivity instance = null;

    private NetworkReceiver networkReceiver = null;

    public HtmlAppListActivity() {
        // Used by HtmlBaseActivity.initViews, which appends "#appId;" before loading.
        url = "https://h5.recommend.example/2001/index.html";
    }

    public static HtmlAppListActivity getHtmlAppListActivity() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RecommendHelper.getLayoutId(this,
                "sdw_recommend_html_list"));

        instance = this;
        initViews();

        // All four RecommendManager calls use the context from RecommendState rather than this
        // activity.
        final Context context = RecommendState.getInstance().getContext();
        // 更新一次列表
        RecommendManager.requestAppNameList(context, this);

        // 上报操作日志
        RecommendManager.uploadActionLog(context, this);
        // 上报软件信息
        RecommendManager.uploadAppInfo(context, this);
        // 检查要提醒的任务
        RecommendManager.checkNotify(context, this);

        PackageInfoReceiver.register(this, null);

        // 检查网络变化信息
        networkReceiver = new NetworkReceiver();
        // Registered on the application context, so onDestroy must unregister with the application
        // context as well.
        networkReceiver.register(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        PackageInfoReceiver.unregister(this, null);
        networkReceiver.unregister(this.getApplicationContext());
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Runs after super.initViews, so the page load is already under way; retry() calls this
        // again.
        RecommendState.getInstance().loadAppList();
    }
}
