/*
 * Sends the payload as the body of a POST to the URL and turns a successful reply into a map
 * through parseContent.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.core.net.DownloadCallback;

import java.util.Map;

public class ByteArrayRequestTask extends HttpRequestTask
{
	protected byte[] payload;

	public ByteArrayRequestTask(Context context, DownloadCallback listener)
	{
		super(context, listener);
	}

	public void setPayload(byte[] value)
	{
		payload = value;
	}

	protected Map buildRequest()
	{
		return client.post(url, payload);
	}

	/**
	 * finishResponse fills in tasktype, errcode and errmsg on the map it receives and returns that
	 * same map, so response and response2 are one object; errcode 1 hands the content string to
	 * parseContent, any other code returns the error map.
	 */
	protected Map processResponse(Map response)
	{
		Map response2 = finishResponse(response);
		Integer errcode = (Integer)response.get("errcode");
		if (errcode.intValue() != 1)
			return response2;
		else
			return parseContent((String)response.get("content"));
	}
}
