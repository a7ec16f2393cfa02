/*
 * Adds progress tracking to FileDownloadTask: the client reports a total size, then byte
 * positions, which are published through AsyncTask and turned into a whole percentage.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.model.net.NetworkUtil;

public class ProgressDownloadTask extends FileDownloadTask
{
	protected long totalSize = 0L;
	protected int lastPercent = 0;
	protected String networkType;

	public ProgressDownloadTask(Context context, DownloadCallback listener)
	{
		super(context, listener);
		this.taskType = 1;
		networkType = NetworkUtil.getNetworkType();
	}

	public void onTotalSize(long size)
	{
		// A negative size is treated as unknown and stored as 0.
		totalSize = size;
		if (totalSize < 0L)
			totalSize = 0L;
	}

	public void onStart(long startPos)
	{
	}

	public void onProgress(long pos)
	{
		publishProgress(pos);
		// onTotalSize must have given a positive size first, since this divides by totalSize;
		// example: pos 512000 of 2048000 gives 25.
		int newPercent = (int)(100L * pos / totalSize);
		if (newPercent != lastPercent)
		{
			lastPercent = newPercent;
		}
	}

	public void onComplete(String path)
	{
		// A null path leaves the percentage as it was.
		if (path != null)
			lastPercent = 100;
	}

	public void onErrorCode(int errcode)
	{
	}
}
