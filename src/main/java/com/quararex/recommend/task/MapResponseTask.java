/*
 * Sends a GET with the task's charset and, on errcode 1, passes the content string to
 * parseContent.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.core.net.DownloadCallback;

import java.util.Map;

public class MapResponseTask extends HttpRequestTask
{
	public MapResponseTask(Context context, DownloadCallback listener)
	{
		super(context, listener);
	}

	protected Map buildRequest() {
		client.setCharset(charset);
		return client.get(url);
	}

	protected Map processResponse(Map response) {
		Map response2 = finishResponse(response);
		if (response2 == null) return null;
		Integer errcode = (Integer)response2.get("errcode");
		
		// With HttpRequestTask's parseContent a success yields null, so the listener is called
		// only when a subclass overrides it.
		if (errcode.intValue() != 1)
			return response2;
		else
			return parseContent((String)response2.get("content"));
	}
}
