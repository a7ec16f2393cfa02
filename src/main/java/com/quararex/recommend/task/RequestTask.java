/*
 * Base AsyncTask for the request tasks: doInBackground calls runTask, which checks the arguments
 * (a Bundle or null, then an optional Integer timeout), asks prepareData for a raw response map
 * and passes it to processResponse. Non-null results carry errcode and errmsg, with messages
 * looked up through HttpClient.getMessage. onPostExecute hands a non-null result to the listener
 * and, like abort and onCancelled, removes the task's id from TaskExecutor.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.core.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestTask extends AsyncTask
{
	protected Context context;
	/**
	 * Held weakly so a pending task does not keep the callback alive; getListener returns null
	 * once it has been collected.
	 */
	protected WeakReference listener = null;
	protected long taskId;
	protected int timeout = 1000;

	/**
	 * -1 here; subclasses set it and finishResponse copies it into results as tasktype.
	 */
	protected int taskType = -1;
	public boolean cancelled = false;

	@Override
	protected Object doInBackground(Object[] args) {
		return runTask(args);
	}

	public RequestTask(Context context, DownloadCallback listener)
	{
		this.context = context;
		this.listener = new WeakReference(listener);
	}

	public boolean isAborted()
	{
		return cancelled;
	}
	public DownloadCallback getListener() {
		if (this.listener != null && this.listener.get() != null)
			return (DownloadCallback)this.listener.get();
		return null;
	}

	/**
	 * Sets the flag, asks AsyncTask to cancel with interruption, and drops the id from
	 * TaskExecutor.
	 */
	public void abort()
	{
		this.cancel(true);
		cancelled = true;
		TaskExecutor.getInstance().removeTask(taskId);
	}
	
	public long generateTaskId()
	{
		taskId = Math.abs(new Random().nextLong());
		return taskId;
	}

	public void setTaskId(long taskId)
	{
		this.taskId = taskId;
	}

	/**
	 * Valid only for exactly two arguments with the first null or a Bundle; the second is not
	 * checked here.
	 */
	protected boolean checkParams(Object[] args)
	{
		if (args.length != 2)
			return false;
		if (args[0] == null || Bundle.class.isInstance(args[0]))
			return true;
		else
			return false;
	}

	protected void onCancelled() {
		TaskExecutor.getInstance().removeTask(taskId);
	}

	protected Map runTask(Object... args) {
		Map response = null;
		if (!checkParams(args))
		{
			response = new HashMap();
			setErrorCode(102, response);
			response.put("errcode",Integer.valueOf(102));
			return response;
		}
		if (args[1] != null && Integer.class.isInstance(args[1]))
			timeout = ((Integer)args[1]).intValue();
		response = prepareData(args);
		response = processResponse(response);

		return response;
	}

	protected Map prepareData(Object[] args) {
		return null;
	}

	protected String getDefaultErrorMessage()
	{
		return null;
	}

	/**
	 * Works in place on the given map: adds tasktype, treats a missing errcode as 200 and rewrites
	 * errcode and errmsg through setErrorCode; 1 is the success code.
	 */
	protected Map finishResponse(Map response)
	{
		if (response == null) return null;
		response.put("tasktype",Integer.valueOf(taskType));
		Integer errcode = (Integer)response.get("errcode");
		if (errcode == null)
			errcode = Integer.valueOf(200);
		if (errcode.intValue() != 1)
			setErrorCode(errcode.intValue(), response);
		else
			setErrorCode(1, response);
		return response;
	}


	protected Map processResponse(Map response)
	{
		return finishResponse(response);
	}

	protected void setErrorCode(int errcode, Map response) {
		if (response != null) {
			response.put("errcode", Integer.valueOf(errcode));
			String errmsg = HttpClient.getMessage(errcode);
			// When HttpClient has no message for a code, errmsg falls back to
			// getDefaultErrorMessage, which is null in this class.
			if ( errmsg == null || errmsg.equals(""))
				errmsg = getDefaultErrorMessage();
			response.put("errmsg", errmsg);
		}
	}

	/**
	 * Runs on the UI thread after runTask; a null result or collected listener means no callback,
	 * but the id is removed either way.
	 */
	protected void onPostExecute(Object result)
	{
		if (getListener() != null && result != null)
			getListener().onTaskResult((Map)result);

		TaskExecutor.getInstance().removeTask(taskId);
	}
}
