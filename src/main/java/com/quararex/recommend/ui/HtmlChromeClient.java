/*
 * Chrome client with WebChromeClient's default behaviour for every callback; its constructor
 * stores nothing.
 */
package com.quararex.recommend.ui;

import android.webkit.WebChromeClient;

/**
 * WebView的ChromeClient，使页面的JS对话框等由WebView处理
 */
class HtmlChromeClient extends WebChromeClient {
	HtmlChromeClient(HtmlBaseActivity activity) {
		super();
	}
}
