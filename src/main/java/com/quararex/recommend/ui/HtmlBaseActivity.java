/*
 * Hosts the recommendation web page in a WebView that initViews builds fresh on each call.
 * initViews destroys any previous WebView, injects AppSDK as the "AppSDK" JavaScript interface,
 * loads url with a "#appId;" fragment, and starts a 25 s timeout. onPageFinished marks the page
 * loaded, sends message 3, and cancels that timeout. Calls into the page go through loadUrl with
 * "javascript:WebJS..." strings. onDestroy detaches and destroys the WebView.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.js.AppSDK;
import com.quararex.recommend.store.RecommendState;

public class HtmlBaseActivity extends DownloadApkActivity {
    protected LinearLayout webViewLayout = null;

    protected WebView webView = null;
    /**
     * Gates connectionChange calls. It is set only in onPageFinished and never reset in this
     * class, even when retry rebuilds the page.
     */
    public boolean pageLoaded = false;

    /**
     * Replaced on every initViews. onPageFinished and onDestroy remove only the current one.
     */
    protected LoadTimeoutRunnable timeoutRunnable = null;

    protected String url = "";

    public WebView getWebView() {
        return webView;
    }

    /**
     * Receives message 3 when the page finishes loading.
     */
    protected Handler handler = new HtmlMessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before setContentView, which subclasses call after super.onCreate returns.
        // Android rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeoutRunnable);

        // 清理WebView Layout
        if (webViewLayout != null) {
            // Detaches the WebView from its layout before destroying it.
            webViewLayout.removeAllViews();
        }

        // 清理WebView
        if (webView != null) {
            webView.clearCache(false);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
        // 释放内存
        System.gc();
    }

    @Override
    protected void retry() {
        // Retry rebuilds the whole WebView and reloads the page.
        initViews();
    }

    /**
     * @description 调用页面的WebJS.getJsVersion()
     */
    public void checkVersion() {
        if (webView != null) {
            webView.loadUrl("javascript:WebJS.getJsVersion()");
        }
    }

    /**
     * @description 通知页面网络连接的变化
     * @param isOnline
     */
    public void onNetworkChanged(boolean isOnline) {
        if (webView == null) {
            return;
        }
        // Both online and offline notifications are sent only after the page has finished loading,
        // so early changes are dropped.
        if (isOnline) {
            if (pageLoaded) {
                webView.loadUrl("javascript:WebJS.connectionChange('online')");
            }
        }
        else {
            if (pageLoaded) {
                webView.loadUrl("javascript:WebJS.connectionChange('offline')");
            }
        }
    }

    public void onPageFinished() {
        pageLoaded = true;
        handler.sendEmptyMessage(3);
        // 删除超时显示
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected void initViews() {
        super.initViews();

        showLoading("正在加载推荐列表...");

        webViewLayout = (LinearLayout) findViewById(RecommendHelper.getViewId(
                this, "webviewLayout"));
        if (webViewLayout != null) {

            // On a second call, such as from retry, the old WebView is removed and destroyed
            // before the new one is created.
            if (webView != null) {
                webViewLayout.removeAllViews();
                webView.destroy();
                webView = null;
            }

            webView = new WebView(this);
            webViewLayout.addView(webView, new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));

            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setTextSize(WebSettings.TextSize.SMALLER);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(this.getApplicationContext()
                    .getDir("cache", Context.MODE_PRIVATE).getPath());
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Limits the app cache to 8 MB (8 * 1024 * 1024 bytes).
            webSettings.setAppCacheMaxSize(8 * 1024 * 1024);

            // 隐藏滚动条
            webView.setHorizontalScrollBarEnabled(false); // 水平不显示
            webView.setVerticalScrollBarEnabled(false); // 垂直不显示

            webView.setWebViewClient(new HtmlWebViewClient(this));
            webView.setWebChromeClient(new HtmlChromeClient(this));

            webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);

            // 插入js调用接口
            webView.addJavascriptInterface(new AppSDK(this), "AppSDK");
            // For example, appId "100" turns the list URL into ".../index.html#100;".
            String loadUrl = url + "#" + RecommendState.getInstance().appId + ";";
            webView.loadUrl(loadUrl);

            // 增加超时处理
            timeoutRunnable = new LoadTimeoutRunnable(this);
            // If onPageFinished does not run within 25000 ms, LoadTimeoutRunnable runs.
            handler.postDelayed(timeoutRunnable, 25000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the activity; other keys go to the superclass.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            finish();
            return handled;
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * Hides both the loading and failed views and shows the WebView layout.
     */
    protected void showWebView() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (failedLayout != null) {
            failedLayout.setVisibility(View.GONE);
        }
        if (webViewLayout != null) {
            webViewLayout.setVisibility(View.VISIBLE);
        }
    }
}
