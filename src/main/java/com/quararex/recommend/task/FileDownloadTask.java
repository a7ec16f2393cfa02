/*
 * Downloads a URL to a file under savePath, naming it after the URL's last path segment, and
 * reports a result map whose errcode, errmsg and path tell the listener the outcome. runTask
 * checks the arguments and builds a fresh HttpClient with the request parameters, prepareData
 * starts the download, and processResponse validates the result. The task attaches itself to the
 * client as the ProgressListener; its callbacks are empty here so subclasses can override them.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.core.net.ProgressListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileDownloadTask extends MapResponseTask
	implements ProgressListener
{
	protected String fileName = "";
	protected String savePath = "";
	/**
	 * Passed to HttpClient.download as its cache flag; true unless setUseCache changes it.
	 */
	protected Boolean useFileCache= Boolean.valueOf(true);

	@Override
	protected Object doInBackground(Object[] args)
	{
		return runTask(args);
	}

	public FileDownloadTask(Context context, DownloadCallback listener) {
		super(context, listener);

		// Copied into successful results as tasktype.
		this.taskType = 1;
	}

	public void setSavePath(String path)
	{
		savePath = path;
	}

	public void setUseCache(boolean should)
	{
		useFileCache = Boolean.valueOf(should);
	}

	protected Map prepareData(Object[] args)
	{
		// Example: a url of a/b/c.zip gives c.zip; with neither separator fileName stays empty.
		int pos = url.lastIndexOf('/');
		if (pos != -1)
			fileName = url.substring(pos + 1);
		else
		{
			pos = url.lastIndexOf('\\');
			if (pos != -1)
				fileName = url.substring(pos + 1);
		}
		client.attach(this);
		return client.download(context, url, savePath, fileName, useFileCache.booleanValue());
	}
	
	/**
	 * Repeats RequestTask's argument check inline but sends the errcode 102 map through
	 * processResponse, so it also gets an errmsg.
	 */
	protected Map runTask(Object... args) {
		Map response = null;
		if (args.length != 2)
		{
			response = new HashMap();
			response.put("errcode",Integer.valueOf(102));
			return processResponse(response);
		}
		else
		{
			if (args[0] != null && !Bundle.class.isInstance(args[0]))
			{
				response = new HashMap();
				response.put("errcode",Integer.valueOf(102));
				return processResponse(response);
			}
			// Only an Integer second argument replaces timeout; anything else keeps the current
			// value.
			if (args[1] != null && Integer.class.isInstance(args[1]))
				timeout = ((Integer)args[1]).intValue();
			// Replaces the client made in the constructor; only the Bundle parameters are copied
			// to this new one.
			client = new HttpClient(context);
			client.attach(this);
			params = (Bundle)args[0];
			if (params == null)
				params = new Bundle();
			// Bundle.getString gives null for non-string values, so only string parameters carry a
			// value.
			for (Iterator it = params.keySet().iterator(); it.hasNext();)
			{
				String key = (String)it.next();
				client.putParam(key, params.getString(key));
			}
		}
		Log.d("Rmd2.0h", "Begin doTask");
		response = prepareData(args);
		response = processResponse(response);

		return response;
	}

	/**
	 * A null map stays null, a missing errcode becomes 200, and codes 1 and 110 succeed only when
	 * the map has a path, otherwise 201. Example: errcode 110 with a path gives errcode 110, its
	 * message, tasktype 1 and that path.
	 */
	protected Map processResponse(Map response)
	{
		if (response == null) return null;
		Integer errcode = (Integer)response.get("errcode");
		if (errcode == null)
			setErrorCode(200, response);
		else if ((errcode.intValue() == 1) || (errcode.intValue() == 110))
		{
			String path = (String)response.get("path");
			if (path == null)
				setErrorCode(201, response);
			else
			{
				response.put("tasktype",Integer.valueOf(taskType));
				setErrorCode(errcode.intValue(), response);
				response.put("path", path);
			}
		}
		else
		{
			setErrorCode(errcode.intValue(), response);
		}
		return response;
	}

	public void onTotalSize(long size)
	{
	}

	public void onPathReady(String path)
	{
	}

	public void onStart(long startPos)
	{
	}

	public void onProgress(long pos)
	{
	}

	public void onStateChange(long state, String info)
	{
	}

	public void onComplete(String fileName)
	{
	}

	public void onErrorCode(int code)
	{
	}
}
