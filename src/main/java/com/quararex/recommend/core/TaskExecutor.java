package com.quararex.recommend.core;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.recommend.task.RequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the SDK's request tasks on the AsyncTask thread pool. Tasks started with submit or resume
 * are kept under an int id (stored in DownloadItem.taskId), so they can be found again and
 * aborted. A task started with the unique flag is skipped while another task of the same class is
 * still running.
 */
public class TaskExecutor {
	private static TaskExecutor instance = new TaskExecutor();

	/**
	 * Keyed by Long: submit's int id widens to long on its way to resume, so findTask(long) and
	 * put use the same key.
	 */
	private final Map<Long, RequestTask> tasks = new HashMap<Long, RequestTask>();
	/**
	 * Ids start at 1, so submit's 0 can only mean a unique task was skipped.
	 */
	private int nextId = 1;

	private TaskExecutor() {
	}

	public static TaskExecutor getInstance() {
		return instance;
	}

	/** Runs the task once; returns it, or null when a unique task of its class is still running. */
	public static RequestTask execute(RequestTask task, Bundle params, boolean unique) {
		if (unique && getInstance().isRunning(task.getClass())) {
			return null;
		}
		getInstance().start(task, params);
		return task;
	}

	/** Runs the task and keeps it under a new id, which is returned. */
	public static int submit(RequestTask task, Bundle params, boolean unique) {
		if (unique && getInstance().isRunning(task.getClass())) {
			return 0;
		}
		int id;
		synchronized (getInstance()) {
			// Taken under the instance lock, so concurrent submits never get the same id.
			id = getInstance().nextId++;
		}
		resume(id, task, params, false);
		return id;
	}

	/** Runs the task under an existing id, aborting the task that held it before. */
	public static void resume(long taskId, RequestTask task, Bundle params, boolean unique) {
		RequestTask old;
		synchronized (getInstance()) {
			old = getInstance().tasks.get(taskId);
			getInstance().tasks.put(taskId, task);
		}
		// The old task is cancelled outside the lock; one that is finished or still pending is
		// simply replaced.
		if (old != null && old != task && old.getStatus() == AsyncTask.Status.RUNNING) {
			old.cancel(true);
		}
		task.setTaskId(taskId);
		getInstance().start(task, params);
	}

	private void start(RequestTask task, Bundle params) {
		synchronized (this) {
			running.put(task, Boolean.TRUE);
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, null);
	}

	/**
	 * Weak keys: a task leaves this map once it is garbage-collected, and nothing removes it
	 * explicitly.
	 */
	private final Map<RequestTask, Boolean> running = new java.util.WeakHashMap<RequestTask, Boolean>();

	private synchronized boolean isRunning(Class<?> type) {
		for (RequestTask t : running.keySet()) {
			// Finished or cancelled tasks still in the map do not count as running.
			if (t != null && t.getClass() == type && t.getStatus() != AsyncTask.Status.FINISHED
					&& !t.isCancelled()) {
				return true;
			}
		}
		return false;
	}

	public synchronized RequestTask findTask(long taskId) {
		return tasks.get(taskId);
	}

	public synchronized void removeTask(long taskId) {
		tasks.remove(taskId);
	}
}
