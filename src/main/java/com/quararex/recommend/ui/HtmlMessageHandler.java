/*
 * Turns message codes into UI actions on the HTML activity: 0 installs the APK at the path in obj,
 * 1 and 2 show toasts, and 3 shows the web view or a failure message depending on the activity's
 * pageLoaded flag.
 */
package com.quararex.recommend.ui;

import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.util.AppUtils;
import com.quararex.recommend.stat.StatHelper;

/**
 * HTML消息处理器
 * 
 */
class HtmlMessageHandler extends Handler {
	final HtmlBaseActivity activity;

	HtmlMessageHandler(HtmlBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {// 下载完成
			String apkPath = (String) msg.obj;
			AppUtils.installApk(activity, apkPath);
			break;
		}
		case 1: {// 网络连接异常，下载失败
			DialogHelper.showToast(activity.getApplicationContext(),
					"网络连接异常，下载失败");
			break;
		}
		case 2: {// 开始下载
			DialogHelper.showToast(activity.getApplicationContext(), "开始下载");
			break;
		}
		case 3: {// 页面加载结果
			// pageLoaded must be set before message 3 is sent, as
			// HtmlWebViewClient.onReceivedError does.
			if (activity.pageLoaded) {
				StatHelper.count("open_listSuccess");
				activity.showWebView();
			} else {
				StatHelper.count("open_listFailed");
				activity.showFailed("加载失败");
			}
			break;
		}
		}

		super.handleMessage(msg);
	}
}
