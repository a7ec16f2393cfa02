package com.brivanex;

import android.util.Log;
import android.webkit.WebChromeClient;

public final class WebCompatibleClient extends WebChromeClient{
	
	private String TAG = "Web Console";
	
	// writes web page console messages to the log
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		Log.d(TAG, sourceID + ": Line " + Integer.toString(lineNumber) + " : " + message);
	}
}
