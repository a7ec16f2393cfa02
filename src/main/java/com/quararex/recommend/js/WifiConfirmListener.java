/*
 * Click handler for the non-WiFi confirmation dialog that downloadApk raises. On a click it
 * enqueues the stored app with DownloadManager and ignores which button was pressed. It uses the
 * list activity when sourceType is 1 and the detail activity otherwise, looking the activity up at
 * click time, so it gets whichever instance exists then, possibly none.
 */
package com.quararex.recommend.js;

import android.content.DialogInterface;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.task.DownloadManager;
import com.quararex.recommend.ui.HtmlAppDetailActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;

class WifiConfirmListener implements DialogInterface.OnClickListener {
	final AppInfo appInfo;
	final int sourceType;
	final AppSDK appSdk;
	WifiConfirmListener(AppSDK appSdk, int sourceType, AppInfo appInfo) {
		this.appSdk = appSdk;
		this.sourceType = sourceType;
		this.appInfo = appInfo;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(sourceType == 1){
			HtmlAppListActivity html5Activity = HtmlAppListActivity.getHtmlAppListActivity();
			DownloadManager.getInstance().enqueue(appInfo, html5Activity);
		}else{
			HtmlAppDetailActivity html5Activity = HtmlAppDetailActivity.getHtmlAppDetailActivity();
			DownloadManager.getInstance().enqueue(appInfo, html5Activity);
		}
	}
}
