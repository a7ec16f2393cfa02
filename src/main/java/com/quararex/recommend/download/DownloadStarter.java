/*
 * Builds a download task for a DownloadItem and hands it to TaskExecutor, either as a new
 * submission or as a resume of the task id the item already holds. The silent flag picks
 * SilentDownloadTask over the plain DownloadAppFileTask. The item is changed in place: its status
 * is reset, its taskId is stored, and silentResume is set on a silent resume.
 */
package com.quararex.recommend.download;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.task.SilentDownloadTask;

import java.io.File;

public class DownloadStarter {
	
	public static void startDownload(DownloadItem item, DownloadCallback callback, boolean resume, boolean silent){
		if(item != null){
			item.status = 0;
			
			String downloadUrl = item.appUrl;
			
			DownloadAppFileTask task;
			if(!silent){
				task = new DownloadAppFileTask(RecommendState.getInstance().getContext(), callback);
			}else{
				task = new SilentDownloadTask(RecommendState.getInstance().getContext(), callback);
			}

			task.setUrl(downloadUrl);
			
			// A savePath that contains ".apk" is treated as a full file path, so only its parent
			// directory is passed. For example "/sd/x/a.apk" becomes "/sd/x". Any other value is
			// used as the directory itself.
			if(item.savePath.lastIndexOf(".apk") == -1){
				task.setSavePath(item.savePath);
			}else{
				task.setSavePath(new File(item.savePath).getParent());
			}
			
			task.init(item.appId, item.appName);
			if(resume){
				// A taskId of 0 means there is no earlier task to resume, so a resume request
				// becomes a new submission and its id is stored.
				if(item.taskId == 0){
					item.taskId = TaskExecutor.submit(task, null, false);
				}else{
					if(silent){
						item.silentResume = true;
					}
					TaskExecutor.resume(item.taskId, task, null, false);
				}
			}else{
				task.setUseCache(false);
				item.taskId = TaskExecutor.submit(task, null, false);
			}
		}
	}
}
