/*
 * Turns download lifecycle events for an app id into StatHelper counters. Each method looks the
 * app up in RecommendState's app list and picks the download or update counter name from the app's
 * status. Success and failure also write an hour-stamped key into the "recommend_stat_prefs"
 * preferences, with value 1 or 0. Each public method does nothing when the id is null or the app
 * is not in the list, and a status outside the values it checks records nothing.
 */
package com.quararex.recommend.download;

import android.content.Context;

import com.quararex.recommend.util.PrefsUtils;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.stat.StatHelper;
import com.quararex.recommend.store.RecommendState;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DownloadStats {
	public static void reportInstall(String appid){
		if(appid != null){
			AppInfo appInfo = RecommendState.getInstance().appList.find(appid);
			if(appInfo != null){
				// Install reporting keys off status 1 and 0, while the other methods here key off
				// 3 and 2. Status 1 maps to the download names and 0 to the update names. Each
				// branch both counts with the app id and reports the same name through
				// reportStatus.
				if(appInfo.status == 1){
					StatHelper.count("download_install_direct", appid);
					StatHelper.reportStatus("download_install_direct");
				}else if(appInfo.status == 0){
					StatHelper.count("update_install_direct", appid);
					StatHelper.reportStatus("update_install_direct");
				}
			}
		}
	}
	
	public static void reportDownloadClick(String appid, long progress){
		if(appid != null){
			AppInfo appInfo = RecommendState.getInstance().appList.find(appid);
			if(appInfo != null){
				if(appInfo.status == 3){
					StatHelper.count("click_download", appid);
				}else if(appInfo.status == 2){
					StatHelper.count("click_update", appid);
				}
				// A positive progress adds a continue counter on top of the click counter, so a
				// click with progress 0 counts only the click.
				if(progress > 0){
					if(appInfo.status == 3){
						StatHelper.count("download_continue");
					}else if(appInfo.status == 2){
						StatHelper.count("update_continue");
					}
				}
			}
		}
	}
	
	public static void reportDownloadSuccess(String appid){
		if(appid != null){
			AppInfo appInfo = RecommendState.getInstance().appList.find(appid);
			if(appInfo != null && RecommendState.getInstance().appContext != null){
				Context c = RecommendState.getInstance().appContext;
				Date t = new Date();
				// The pattern stops at the hour, so events for the same app and kind within one
				// hour produce the same preference key string.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
				String timestr = sdf.format(t) + "|";
				if(appInfo.status == 3){
					StatHelper.count("download_success", appid);
					//日志
					PrefsUtils.put(c, "recommend_stat_prefs", timestr + "download_app_success-" + appInfo.appId, 1);
				}else if(appInfo.status == 2){
					StatHelper.count("update_success", appid);
					//日志
					PrefsUtils.put(c, "recommend_stat_prefs", timestr + "update_app_success-" + appInfo.appId, 1);
				}
			}
		}
	}
	
	/**
	 * Maps a numeric failure reason onto one of five counters, prefixed download_ or update_
	 * according to isDownload. Reasons grouped in one test share a counter, such as 103 and 105,
	 * or 109, 104 and 203. Any reason not listed adds nothing beyond the caller's general fail
	 * counter.
	 */
	private static void reportFailure(boolean isDownload, int reason){
		if(isDownload){
			if(reason == 103 || reason == 105){
				StatHelper.count("download_failed_no_network");
			}else if(reason == 109 || reason == 104 || reason == 203){
				StatHelper.count("download_failed_no_space");
			}else if(reason == 2){
				StatHelper.count("download_failed_cancel");
			}else if(reason == 107){
				StatHelper.count("download_no_file");
			}else if(reason == 202){
				StatHelper.count("download_server_error");
			}
		}else{
			if(reason == 103 || reason == 105){
				StatHelper.count("update_failed_no_network");
			}else if(reason == 109 || reason == 104 || reason == 203){
				StatHelper.count("update_failed_no_space");
			}else if(reason == 2){
				StatHelper.count("update_failed_cancel");
			}else if(reason == 107){
				StatHelper.count("update_no_file");
			}else if(reason == 202){
				StatHelper.count("update_server_error");
			}
		}
	}
	
	public static void reportDownloadFailure(String appid, int reason){
		if(appid != null){
			AppInfo appInfo = RecommendState.getInstance().appList.find(appid);
			if(appInfo != null && RecommendState.getInstance().appContext != null){
				Context c = RecommendState.getInstance().appContext;
				Date t = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
				String timestr = sdf.format(t) + "|";
				// Counts the general fail event with the app id first and then the reason-specific
				// counter. It stores 0 under the same hour-stamped key shape that
				// reportDownloadSuccess fills with 1.
				if(appInfo.status == 3){
					StatHelper.count("download_fail", appid);
					reportFailure(true, reason);
					//日志
					PrefsUtils.put(c, "recommend_stat_prefs", timestr + "download_app_success-" + appInfo.appId, 0);
				}else if(appInfo.status == 2){
					StatHelper.count("update_fail", appid);
					reportFailure(false, reason);
					//日志
					PrefsUtils.put(c, "recommend_stat_prefs", timestr + "update_app_success-" + appInfo.appId, 0);
				}
			}
		}
	}
}
