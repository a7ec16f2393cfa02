/*
 * Base for HTTP tasks: prepareData copies the Bundle parameters and any headers into the
 * HttpClient, then calls buildRequest, which subclasses override to send the request. parseContent
 * is the hook turning a successful content string into a result map; both hooks return null here,
 * and a null result makes RequestTask skip the listener.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.net.HttpClient;

import java.util.Iterator;
import java.util.Map;

public class HttpRequestTask extends RequestTask
{
	protected String url = "";
	protected HttpClient client = null;
	protected Bundle headers = null;
	protected Bundle params = null;

	protected boolean useCache = false;
	protected long cacheExpirySeconds = 86400L;
	protected boolean forceRefresh = false;
	protected String charset = "UTF-8";

	public HttpRequestTask(Context context, DownloadCallback listener)
	{
		super(context, listener);
		client = new HttpClient(context);
		// url is still empty here, so the id starts at 0, the hash of an empty string, until
		// generateTaskId or setTaskId runs.
		taskId = url.hashCode();
	}

	/**
	 * Stops the client before cancelling the AsyncTask and removing it from TaskExecutor.
	 */
	public void abort()
	{
		client.abort();
		super.abort();
	}

	/**
	 * Derived from the URL, so call it after setUrl; two tasks for the same URL get the same id.
	 */
	public long generateTaskId()
	{
		taskId = Math.abs(url.hashCode());
		return taskId;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	protected Map buildRequest()
	{
		return null;
	}

	protected Map parseContent(String content)
	{
		return null;
	}

	protected Map prepareData(Object[] args)
	{
		// checkParams has already required a Bundle or null here.
		params = (Bundle)args[0];
		if (params == null)
			params = new Bundle();

		for (Iterator it = params.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			client.putParam(key, params.getString(key));
		}

		// Headers are sent only when a headers Bundle has been set.
		if (headers != null)
		{
			for (Iterator it = headers.keySet().iterator(); it.hasNext();)
			{
				String key = (String)it.next();
				client.putHeader(key, headers.getString(key));
			}
		}

		return buildRequest();
	}
}
