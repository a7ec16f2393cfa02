package com.quararex.recommend.ui;

import android.webkit.WebChromeClient;

/**
 * WebView的ChromeClient，使页面的JS对话框等由WebView处理
 */
class HtmlChromeClient extends WebChromeClient {
	final HtmlBaseActivity activity;

	HtmlChromeClient(HtmlBaseActivity activity) {
		super();
		this.activity = activity;
	}
}
