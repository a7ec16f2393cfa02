/*
 * Singleton that drives the recommendation module. It owns two Handlers that run the 400 ms
 * refresh loop, the periodic download check and a one-off Wi-Fi resume. Its static helpers decide
 * install state, report installs and uninstalls, and limit how often server requests are made. The
 * rate-limited helpers compare a timestamp saved in RecommendPrefs or a local file with the
 * current time, and only then build a Bundle and hand the task to TaskExecutor. App lists flow
 * through saveAppList into the database and RecommendState, and status changes go to any open
 * HTML5 WebView as JavaScript calls.
 */
package com.quararex.recommend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebView;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.RecommendPrefs;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.util.FileUtils;
import com.quararex.recommend.util.StringUtils;
import com.quararex.recommend.stat.StatHelper;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.AppListTask;
import com.quararex.recommend.task.AppNameListTask;
import com.quararex.recommend.task.DataReportTask;
import com.quararex.recommend.task.DownloadManager;
import com.quararex.recommend.task.NotifyInfoTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.ui.HtmlAppDetailActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;

import java.util.ArrayList;

public class RecommendManager {

	/***
	 * Refreshes the download status every 0.4 seconds and checks the
	 * download list every minute.
	 ***/

	private static RecommendManager instance = new RecommendManager();

	/**
	 * Both Handlers use the no-argument constructor during class initialisation, so they bind to
	 * the Looper of the thread that first touches this class, which must have one.
	 */
	Handler listHandler = new Handler();

	// Handler for the check task.
	Handler checkHandler = new Handler();

	DownloadManager statusManager = DownloadManager.getInstance();

	Runnable refreshTask = new ListRefreshTask(this);

	Runnable checkTask = new DownloadCheckTask(this);

	private Runnable wifiTask = new WifiResumeTask(this);

	private RecommendManager() {
	}

	public static RecommendManager getInstance() {
		return instance;
	}

	/** Start the periodic tasks */
	public void start(Context context) {
		// start initialises RecommendState, while resume only sets it up again. Both post the
		// refresh at 400 ms and the first check after one minute (60,000 ms). Each call posts
		// another copy, because Handler keeps repeated posts of the same Runnable.
		RecommendState.getInstance().init(context);
		listHandler.postDelayed(refreshTask, 400);
		checkHandler.postDelayed(checkTask, 1 * 60 * 1000);
	}

	/** Resume the periodic tasks */
	public void resume(Context context) {
		RecommendState.getInstance().setup(context);
		listHandler.postDelayed(refreshTask, 400);
		checkHandler.postDelayed(checkTask, 1 * 60 * 1000);
	}

	/** Schedule the download check in one minute */
	public void scheduleCheck() {
		checkHandler.postDelayed(checkTask, 1 * 60 * 1000);
	}

	public void scheduleWifiTask() {
		// The Wi-Fi resume runs once after two minutes (120,000 ms) and does not re-post itself.
		// The check is queued as well, so failed items also get retried.
		listHandler.postDelayed(wifiTask, 2 * 60 * 1000);
		scheduleCheck();
	}

	public static void notifyAppStatus(String packageName, int status) {
		// In HTML5 mode, runs WebJS.setAppStatus(package, status) in whichever of the list and
		// detail WebViews is currently open.
		if (RecommendState.getInstance().useHtml5) {
			String javaScriptCode = "javascript:WebJS.setAppStatus('" + packageName
					+ "'," + status + ")";
			if (HtmlAppListActivity.getHtmlAppListActivity() != null) {
				WebView webView = HtmlAppListActivity
						.getHtmlAppListActivity().getWebView();
				if (webView != null) {
					webView.loadUrl(javaScriptCode);
				}
			}
			if (HtmlAppDetailActivity.getHtmlAppDetailActivity() != null) {
				WebView webView = HtmlAppDetailActivity
						.getHtmlAppDetailActivity().getWebView();
				if (webView != null) {
					webView.loadUrl(javaScriptCode);
				}
			}
		}
	}

	public static void updateAppStatus(AppInfo app) {
		if (app != null) {
			Context context = RecommendState.getInstance().getContext();
			if (context != null) {
				// Refreshes app.status, then maps it to the code sent to the page: 4 gives 0, 3
				// gives 1, 2 gives 2, 1 or 0 gives 3, and anything else gives 1.
				app.updateStatus(context);
				int s = app.status;

				if (s == 4) {
					RecommendManager.notifyAppStatus(app.packageName, 0);
				} else if (s == 3) {
					RecommendManager.notifyAppStatus(app.packageName, 1);
				} else if (s == 2) {
					RecommendManager.notifyAppStatus(app.packageName, 2);
				} else if (s == 1 || s == 0) {
					RecommendManager.notifyAppStatus(app.packageName, 3);
				} else {
					RecommendManager.notifyAppStatus(app.packageName, 1);
				}
			}
		}
	}

	/***
	 * Check the installed apps and report install status changes.
	 ***/
	public void checkInstalledApps() {

		Context context = RecommendState.getInstance().getContext();
		if (context != null) {
			AppInfoList applist = RecommendState.getInstance().getAppList();
			if (applist != null) {
				ArrayList<AppInfo> apps = applist.getList();
				for (int i = 0; i < apps.size(); i++) {
					AppInfo app = apps.get(i);
					if (app != null) {

						{

							// Compares the live install status with the status kept from the
							// previous pass. Now 3 after 4 or 2 counts as an uninstall, now 4
							// after 1 as an install, and now 4 after 2 or 0 as an update install.
							int status = getInstallStatus(context,
									app.packageName,
									app.versionCode);
							DataReportTask task = new DataReportTask(
									context, null);
							Bundle data = RecommendParams.buildStatusBundle(
									app, true);

							if (status == 3
									&& (app.status == 4 || app.status == 2)) {
								StatHelper.count("uninstall_success",
										app.appId);
								updateAppStatus(app);
								// The report is sent only when buildStatusBundle returned data;
								// the stat count and the page update happen either way.
								if (data != null) {
									data.putString("status", "uninstall");
									TaskExecutor.execute(task, data,
											false);
								}
							} else if (status == 4 && app.status == 1) {
								StatHelper.count("install_success", app.appId);

								updateAppStatus(app);
								if (data != null) {
									data.putString("status", "install");
									TaskExecutor.execute(task, data,
											false);
								}
							} else if (status == 4
									&& (app.status == 2 || app.status == 0)) {
								StatHelper.count("install_success", app.appId);
								updateAppStatus(app);
								if (data != null) {
									data.putString("status",
											"update_install");
									TaskExecutor.execute(task, data,
											false);
								}
							}

							// Storing the new status here keeps the same change from being
							// reported again on the next pass.
							app.updateStatus(context);
						}

					}
				}
			}
		}
	}

	/** Judge whether an app was downloaded, return true if it exists */
	public static boolean isAppDownloaded(String packageName, int version) {
		// True only if the list holds an item for this package with the same versionCode, and its
		// file exists with a size equal to the non-zero totalSize. For example, 3 MB on disk for a
		// 10 MB item gives false.
		boolean ret = false;

		DownloadItem item = RecommendState.getInstance().notificationList
				.findByPackage(packageName);
		if (item != null && item.versionCode == version) {
			long size = item.totalSize;
			String path = item.savePath;
			if (FileUtils.fileExists(path) && FileUtils.getFileSize(path) == size
					&& size != 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns 0 for a downloaded update, 1 for not installed but downloaded,
	 * 2 for an available update, 3 for not installed and 4 for installed.
	 */
	public static int getInstallStatus(Context context, String packageName, int vercode) {
		// Defaults to 3, which is also the result when the context or the PackageManager is null.
		int res = 3;
		// judge installed status
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = null;
				try {
					pi = pm.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					// not installed, but the package is already downloaded
					if (isAppDownloaded(packageName, vercode)) {
						return 1;
					}
				}

				if (pi != null) {
					// a newer version exists
					if (vercode > pi.versionCode) {
						// Example: with versionCode 10 installed and 12 requested, the result is 0
						// if the version-12 file is complete and 2 otherwise; requesting 10 or
						// lower gives 4.
						if (isAppDownloaded(packageName, vercode)) {
							res = 0;
						} else {
							res = 2;
						}
					} else {
						res = 4;
					}

				} else {
					if (isAppDownloaded(packageName, vercode)) {
						res = 1;
					}
				}
			}
		}
		return res;
	}

	/** Schedule the 'get app name list' task, true for doing task */
	public static boolean requestAppNameList(Context context,
			DownloadCallback callback) {
		boolean ret = false;
		long saved = RecommendPrefs.getPrefTimestamp(context,
				"l_time_getappname");

		// The task runs once the time since the saved l_time_getappname timestamp reaches
		// 604,800,000 ms (seven days).
		long dist = System.currentTimeMillis() - saved;
		if (dist >= 604800000L) {
			Log.d("Rmd2.0h", "AppNameList is outofdate , Distance is " + dist);
			ret = true;
			AppNameListTask task = new AppNameListTask(context, callback);
			Bundle data = RecommendParams.buildBaseBundle();
			TaskExecutor.execute(task, data, true);
		} else {
			Log.d("Rmd2.0h",
					"AppNameList is not outofdate, Distance is " + dist);
		}

		return ret;
	}

	/** Schedule the 'get app list' task, true for doing task */
	public static boolean requestAppList(Context context,
			DownloadCallback callback) {
		boolean ret = false;
		if (context != null) {
			long saved = RecommendPrefs.getAppListTime(context);

			long dist = System.currentTimeMillis() - saved;

			// 86,400,000 ms is one day. Before that, the request still runs if the cached app list
			// is null or empty.
			if (dist >= 86400000L) {
				Log.d("Rmd2.0h", "AppList is outofdate , Distance is " + dist);
				ret = true;
				StatHelper.count("into_listActivity");
				StatHelper
						.reportStatus("into_listActivity");
				AppListTask task = new AppListTask(context, callback);
				Bundle data = RecommendParams.buildPackageBundle(context);
				TaskExecutor.execute(task, data, true);
			} else {
				AppInfoList appList = RecommendState.getInstance().getAppList();
				if (appList != null && appList.size() != 0) {

					Log.d("Rmd2.0h",
							"AppList is not outofdate, Distance is " + dist);
				} else {
					Log.d("Rmd2.0h",
							"AppList is null , force to request " + dist);

					ret = true;
					StatHelper
							.count("into_listActivity");
					StatHelper
							.reportStatus("into_listActivity");
					AppListTask task = new AppListTask(context, callback);
					Bundle data = RecommendParams.buildPackageBundle(context);
					TaskExecutor.execute(task, data, true);

				}
			}
		}
		return ret;
	}

	/** Always schedule the 'get app list' task, returns true */
	public static boolean forceRequestAppList(Context context,
			DownloadCallback callback) {
		// Skips the age check of requestAppList but sends the same package bundle and stat events.
		AppListTask task = new AppListTask(context, callback);
		Bundle data = RecommendParams.buildPackageBundle(context);
		TaskExecutor.execute(task, data, true);
		StatHelper
				.count("into_listActivity");
		StatHelper
				.reportStatus("into_listActivity");
		return true;
	}

	/** Schedule the action log upload task, true for doing task */
	public static boolean uploadActionLog(Context context,
			DownloadCallback callback) {

		boolean ret = false;
		if (context != null) {
			long saved = RecommendPrefs.getUploadTime(context);

			long dist = System.currentTimeMillis() - saved;

			// 21,600,000 ms is six hours. The method returns true once that interval has passed,
			// even if buildUploadBody gave null and no task ran.
			if (dist >= 21600000L) {
				Log.d("Rmd2.0h",
						"ActionLog is outofdate , Distance is " + dist);
				ret = true;
				UploadActionLogTask task = new UploadActionLogTask(context,
						callback);
				byte[] data = task.buildUploadBody();
				if (data != null) {
					task.setPayload(data);
					TaskExecutor.execute(task, null, true);
				} else {
					ret = true;
					Log.d("Rmd2.0h", "UploadActionLogTask data is null");
				}
			} else {
				Log.d("Rmd2.0h", "ActionLog is not outofdate, Distance is "
						+ dist);
			}
		}

		return ret;
	}

	/** Schedule the weekly app info upload task, true for doing task */
	public static boolean uploadAppInfo(Context context, DownloadCallback callback) {
		boolean ret = false;
		if (context == null) {
			return ret;
		} else {
			long saved = 0;
			String str = RecommendHelper.readLocalFile("tj.rc");
			if (str != null && str.length() > 0) {
				// Text in tj.rc that is not a number makes Long.valueOf throw
				// NumberFormatException.
				saved = Long.valueOf(str);
				Log.d("Rmd2.0h", "last upload app info time: " + saved);
			} else {
				Log.d("Rmd2.0h", "last upload app info time: 0");
			}

			long systime = System.currentTimeMillis();

			Time mtime = new Time();
			mtime.set(systime);
			int currentyear = mtime.year;
			int currentweek = mtime.getWeekNumber();

			mtime.set(saved);
			int savedyear = mtime.year;
			int savedweek = mtime.getWeekNumber();

			// The saved and current times are compared by year and week number. For example, a
			// saved Monday and a current Friday of the same week return false with no upload.
			if (currentyear == savedyear && currentweek == savedweek) {
				return false;
			} else {
				Log.d("Rmd2.0h", "AppInfo is outofdate , begin to upload");

				ret = true;
				UploadAppInfoTask task = new UploadAppInfoTask(context, callback);
				byte[] data = task.buildUploadBody();
				if (data != null) {
					task.setPayload(data);
					TaskExecutor.execute(task, null, true);
				} else {
					ret = true;
					Log.d("Rmd2.0h", "UploadAppInfoTask data is null");
				}
			}
		}

		return ret;
	}

	public static boolean checkNotify(Context context, DownloadCallback callback) {
		if (context == null) {
			return false;
		}

		long lastTimestampNotify = RecommendPrefs.getPrefTimestamp(
				context, "l_timestamp_notify");
		String ts = RecommendHelper
				.readLocalFile("nt.rc");
		long ts_notify = 0L;
		if (!TextUtils.isEmpty(ts) && StringUtils.isNumeric(ts)) {
			ts_notify = Long.parseLong(ts);
		}
		// The larger of the prefs timestamp and the nt.rc timestamp wins and is written back to
		// both, so the two stores agree.
		lastTimestampNotify = Math.max(lastTimestampNotify, ts_notify);

		RecommendPrefs.setNotifyTime(context, lastTimestampNotify);
		RecommendHelper.writeLocalFile(String.valueOf(lastTimestampNotify),
				"nt.rc");

		long saved = RecommendPrefs.getPrefTimestamp(context,
				"l_time_notifyad");

		long dist = System.currentTimeMillis() - saved;
		// This check uses a strict greater-than with 21,600,000 ms (six hours). The merged
		// timestamp goes to the server as "timestamp".
		if (dist > 21600000L) {
			Log.d("Rmd2.0h", "begin to check notify, distance is " + dist);
			NotifyInfoTask task = new NotifyInfoTask(context, callback);
			Bundle b = RecommendParams.buildBaseBundle();
			b.putString("v", "6.0");
			b.putString("timestamp", String.valueOf(lastTimestampNotify));
			TaskExecutor.execute(task, b, true);
		} else {
			Log.d("Rmd2.0h", "notify is not outofdate, distance is " + dist);
		}

		// Returns true whenever the context is set, whether or not the task ran.
		return true;
	}

	/** Store the app list in database and in local memory. static method */
	public static void saveAppList(Context context, AppInfoList appInfoList) {
		// Null or empty input, or a missing database, leaves both the database and the in-memory
		// list of RecommendState untouched.
		if (context == null || appInfoList == null
				|| appInfoList.size() == 0) {
			return;
		}
		Log.d("Rmd2.0h", "begin to saveAppList");
		RecommendState state = RecommendState.getInstance();

		RecommendDatabase database = state.getDatabase();
		if (database != null) {

			ArrayList<String> list = database.getAppIds();

			// On the first save every app is stored as not new.
			if (list == null || list.size() == 0) {
				for (int i = 0; i < appInfoList.size(); i++) {
					AppInfo item = appInfoList.get(i);
					if (item != null) {
						item.isNew = false;
						item.updateStatus(context);
						database.insert(item);
					}
				}
			} else {
				// Every stored row is deleted first, and the ids kept in list then decide which
				// incoming apps were already known.
				for (int i = 0; i < list.size(); i++) {
					database.deleteById(list.get(i));
				}

				for (int i = 0; i < appInfoList.size(); i++) {
					AppInfo item = appInfoList.get(i);
					if (item != null) {
						if (list.contains(item.appId)) {
							item.isNew = false;
						} else {
							// apps seen for the first time within two weeks are marked new
							if (Math.abs(System.currentTimeMillis()
									- item.createTime) < 14 * 24 * 3600 * 1000) {
								item.isNew = true;
							} else {
								item.isNew = false;
							}
						}
						database.insert(item);
						// Removing the id after the insert means a duplicate appId later in the
						// same list is treated as unseen and may be marked new.
						list.remove(item.appId);
					}
				}

			}

			state.setAppList(appInfoList);
		}
	}

	public static void deleteApp(AppInfo appInfo){
		if (appInfo != null) {
			RecommendDatabase database = RecommendState.getInstance().getDatabase();
			if (database != null) {
				database.delete(appInfo);
			}
			// The in-memory list is updated even when no database is available.
			RecommendState.getInstance().appList.remove(appInfo);
		}
	}

}
