/*
 * Once started, it runs every 400 ms: it resumes pending downloads through the DownloadManager,
 * then re-posts itself on listHandler.
 */
package com.quararex.recommend;

class ListRefreshTask implements Runnable {
	final RecommendManager manager;
	
	ListRefreshTask(RecommendManager manager )
	{
		this.manager = manager;
	}
	@Override
	public void run()
	{
		manager.statusManager.resumePending();
		manager.listHandler.postDelayed(manager.refreshTask, 400);
	}
}
