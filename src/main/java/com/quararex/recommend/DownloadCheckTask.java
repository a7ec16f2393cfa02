/*
 * Periodic check, run from RecommendManager's checkHandler, that re-queues failed downloads while
 * the device is on Wi-Fi. It re-posts itself on every path, and each early exit waits an hour
 * (60*60*1000 = 3,600,000 ms).
 */
package com.quararex.recommend;

import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.store.RecommendState;

class DownloadCheckTask implements Runnable {
	final RecommendManager manager;
	
	DownloadCheckTask(RecommendManager manager )
	{
		this.manager = manager;
	}
	@Override
	public void run()
	{
		if(!NetworkUtil.isNetworkAvailable())
		{
			manager.checkHandler.postDelayed(manager.checkTask, 60*60*1000);
			return ;
		}
		
		if(!NetworkUtil.isWifi())
		{
			// Not on WIFI: check again in an hour.
			manager.checkHandler.postDelayed(manager.checkTask, 60*60*1000);
			return;
		}
		
		DownloadList notificationList = RecommendState.getInstance().notificationList;
		
		if(notificationList == null)
		{
			manager.checkHandler.postDelayed(manager.checkTask, 60*60*1000);
			return;
		}
		
		// There is nothing to retry: either the list is empty or no item has failed.
		if(notificationList.size() == 0 || notificationList.getFailedCount() == 0)
		{
			
			manager.checkHandler.postDelayed(manager.checkTask, 60*60*1000);
			return;
		}
		
		// restart the failed downloads
		for(int i = 0 ; i < notificationList.size(); i++)
		{
			DownloadItem item = notificationList.get(i);
			if(item != null)
			{
				// Items in status 2, which the notifier labels a failed download, move to status 5
				// with both retry flags set; items in any other status are left alone.
				if(item.status == 2)
				{
					item.networkChanged = true;
					item.retryAfterFailure = true;
				    item.status = 5;
				}
			}
		}
	
		// The shared download notification is cleared once the retries are queued.
		DownloadNotifier.getInstance().cancelDownloadNotification();
	
		// a negative delay makes the handler run the check again right away
		manager.checkHandler.postDelayed(manager.checkTask, -1389934592L);
	}
}
