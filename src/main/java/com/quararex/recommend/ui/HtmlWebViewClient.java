/*
 * Keeps link navigation inside the same WebView and reports load errors to the HTML activity's
 * handler.
 */
package com.quararex.recommend.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.recommend.stat.StatHelper;

/**
 * 在当前WebView中打开链接，并处理页面加载错误
 * 
 */
public class HtmlWebViewClient extends WebViewClient {
	final HtmlBaseActivity activity;

	protected HtmlWebViewClient(HtmlBaseActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// 访问出错
		activity.pageLoaded = false;
		// pageLoaded is cleared first so the handler's case 3 shows the failure view; removing
		// timeoutRunnable cancels its pending run.
		activity.handler.sendEmptyMessage(3);
		activity.handler.removeCallbacks(activity.timeoutRunnable);
		StatHelper.count("open_listFailed");
	}
}
