/*
 * Opens a web detail page for one app. The appid, appname and from extras from the Intent are
 * added to the detail URL as query parameters before HtmlBaseActivity.initViews loads the page.
 * The title view shows the app name, and the loading text is set to a detail-specific message.
 */
package com.quararex.recommend.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.download.RecommendHelper;

public class HtmlAppDetailActivity extends HtmlBaseActivity {

    private static HtmlAppDetailActivity instance = null;

    public static HtmlAppDetailActivity getHtmlAppDetailActivity() {
        return instance;
    }

    public HtmlAppDetailActivity() {
        // Base URL. onCreate appends the query string, and the constructor resets it for each new
        // instance.
        url = "https://h5.recommend.example/2001/detail.html";
    }

    protected String appId = "";
    protected String appName = "";
    protected String from = "";
    protected AppInfo appInfo = null;

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RecommendHelper.getLayoutId(this,
                "sdw_recommend_html_detail"));
        instance = this;
        appId = this.getIntent().getStringExtra("appid");
        appName = this.getIntent().getStringExtra("appname");
        from = this.getIntent().getStringExtra("from");
        // Must run before initViews, which loads url. A missing extra shows up as the text null in
        // the query; for example, appid "a1" and from "list" give
        // "...detail.html?appid=a1&from=list".
        url = url + "?appid=" + appId + "&from=" + from;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared without checking that it still refers to this instance.
        instance = null;
    }

    @Override
    protected void initViews() {
        // The base initViews has already built the WebView and called showLoading with the list
        // text; the text set here replaces it.
        super.initViews();
        TextView title = (TextView) findViewById(RecommendHelper.getViewId(this,
                "title"));
        if (title != null) {
            title.setText(appName);
        }
        TextView loadingTextView = (TextView) findViewById(RecommendHelper
                .getViewId(this, "loadingTextView"));
        if (loadingTextView != null) {
            loadingTextView.setText("正在加载详情...");
        }
    }
}
