/*
 * One-shot task queued by scheduleWifiTask. On Wi-Fi it moves each item waiting for Wi-Fi (status
 * 3) to status 5 with networkChanged set, and it does not re-post itself.
 */
package com.quararex.recommend;

import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.store.RecommendState;

class WifiResumeTask implements Runnable {
	final RecommendManager manager;
	
	WifiResumeTask(RecommendManager manager )
	{
		this.manager = manager;
	}

	@Override
	public void run() {
		if(NetworkUtil.isNetworkAvailable()
				&& NetworkUtil.isWifi())
		{
			DownloadList notificationList = RecommendState.getInstance().notificationList;
			
			if(notificationList != null && notificationList.size() != 0 
					&& notificationList.getWifiWaitingCount() != 0)
			{
				for (int i = 0; i < notificationList.size(); i++) {
					DownloadItem item = notificationList.get(i);
					if (item != null) {
						if (item.status == 3) {
							item.networkChanged = true;
							// Unlike DownloadCheckTask's handling of failed items, this restart is
							// not flagged as a retry after failure.
							item.retryAfterFailure = false;
							item.status = 5;
						}
					}
				}
			}
		}
	}

}
