/*
 * Shows one app's details and its download button. onCreate takes the "appid" extra and looks for
 * the AppInfo in RecommendState's memory cache, or loads it from RecommendDatabase into that
 * cache. It then binds the app at once, or, when the app is flagged isListItem, starts an
 * AppDetailTask and binds in onTaskSuccess when task type 103 reports back. A static instance lets
 * PackageChangeHandler reach the live page and refresh its button after installs and removals.
 */
package com.quararex.recommend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.util.DateFormatter;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.download.StoragePaths;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.task.AppDetailTask;
import com.quararex.recommend.stat.StatHelper;

import java.util.Map;

/**
 * 应用详情Activity，在该页面展示应用的详细信息并提供应用下载功能。
 */
public class AppDetailActivity extends DownloadApkActivity
{

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this page, so a late
	 * destroy of an older page does not clear a newer one.
	 */
	private static AppDetailActivity	instance	= null;

	public static AppDetailActivity getInstance()
	{
		return instance;
	}

	private AppInfo						appInfo;
	private String						appId;
	private long						startTime	= 0;

	@Override
	protected void retry()
	{
		// Retry re-issues the same detail request, which also restarts the load timer.
		requestDetail();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		// The list page passes "appname" alongside "appid", so the title can show before the
		// details arrive.
		String appName = getIntent().getStringExtra("appname");
		if (appName != null) {
			TextView title = (TextView) findViewById(RecommendHelper
					.getViewId(this, "titleNameView"));
			if (title != null) {
				title.setText(appName);
			}
		}
	}

	protected void requestDetail()
	{
		startTime = System.currentTimeMillis();
		showLoading("正在加载详情");
		AppDetailTask taskObj = new AppDetailTask(getApplicationContext(), this);
		Bundle reqParams = RecommendParams.buildBaseBundle();
		// The request key is "dappid" and its value comes from appInfo, so appInfo must be set
		// before this runs, as onCreate does.
		reqParams.putString("dappid", appInfo.appId);
		TaskExecutor.execute(taskObj, reqParams, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(RecommendHelper.getLayoutId(this, "sdw_recommend_soft_detail"));

		instance = this;

		Intent extras = getIntent();

		// With no extras there is no app id to show, so the page closes at once.
		if ((extras == null) || (extras.getExtras() == null))
		{
			finish();
			return;
		}
		this.appId = getIntent().getStringExtra("appid");

		String appId = this.appId;

		AppInfo app = RecommendState.getInstance().findApp(appId);
		// not cached in memory yet: load it from the store
		if (app == null)
		{
			RecommendDatabase store = RecommendState.getInstance().getDatabase();
			if (store != null)
			{
				app = store.queryApp(appId);
				// The loaded entry is put into the shared cache and read back from it, so appInfo
				// comes from the cache just as onTaskSuccess later gets it with findApp.
				RecommendState.getInstance().addApp(app);
				app = RecommendState.getInstance().findApp(appId);
			}
		}
		appInfo = app;

		// If neither the cache nor the database has the app, there is nothing to show and the page
		// finishes.
		if (appInfo == null)
		{
			finish();
		}
		else
		{
			initViews();
			// Entries flagged isListItem are fetched from the server before binding; the others
			// are shown at once from the cached data.
			if (!appInfo.isListItem)
			{
				showDetailLayout();
				bindAppInfo(appInfo);
			}
			else {
				requestDetail();
			}
			if (appInfo != null)
			{
				StatHelper.count("into_whichDetail", appInfo.appId);
				String tag = "into_detailActivity|"+appInfo.appId;
				StatHelper.reportStatus(tag);
			}
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (instance == this)
		{
			instance = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebinding on resume recomputes the button through appInfo.updateStatus after the page
		// was hidden.
		refreshDownloadButton();
	}


	/**
	 * 使用应用信息填充应用详情页视图。
	 */
	private void bindAppInfo(AppInfo info)
	{
		if (info != null)
		{
			TextView appname = (TextView) findViewById(RecommendHelper.getViewId(this, "appNameTextView"));
			if (appname != null)
			{
				appname.setText(info.appName);
			}

			TextView appauthor = (TextView) findViewById(RecommendHelper.getViewId(this, "appauthorTextView"));
			if (appauthor != null)
			{
				appauthor.setText(info.author);
			}

			TextView down_num = (TextView) findViewById(RecommendHelper.getViewId(this, "appDownNumTextView"));
			if (down_num != null)
			{
				down_num.setText("下载数量:" + info.downloadCount);
			}

			TextView app_desc = (TextView) findViewById(RecommendHelper.getViewId(this, "appDescTextView"));
			if (app_desc != null)
			{
				// Carriage returns and line feeds are removed rather than replaced by spaces, so
				// the lines of the description run together.
				app_desc.setText(info.description.replaceAll("\r", "").replaceAll("\n", ""));
			}

			TextView app_createtime = (TextView) findViewById(RecommendHelper.getViewId(this, "appCreateTimeTextView"));
			if (app_createtime != null)
			{
				long icreateTime = DateFormatter.parse(info.createTime);
				String createTime = DateFormatter.format(icreateTime, "yyyy年MM月dd日 HH点");
				app_createtime.setText(createTime);
			}
			

			TextView app_version = (TextView) findViewById(RecommendHelper.getViewId(this, "appVersionTextView"));
			if (app_version != null)
			{
				app_version.setText(info.versionName);
			}

			TextView app_size = (TextView) findViewById(RecommendHelper.getViewId(this, "appSizeTextView"));
			if (app_size != null)
			{
				app_size.setText(info.size);
			}

			TextView app_language = (TextView) findViewById(RecommendHelper.getViewId(this, "appLanguageTextView"));
			if (app_language != null)
			{
				app_language.setText(info.language);
			}
			ImageView icon = (ImageView) findViewById(RecommendHelper.getViewId(this, "appIconImageView"));

			// The placeholder background is set only when the app has no icon; the loader is still
			// asked for RES_URL plus iconPath in either case.
			if ((info.icon == null) && (icon != null))
			{
				icon.setBackgroundResource(RecommendHelper.getDrawableId(this, "sdw_recommend_icon_backimg"));
			}

			if (icon != null)
			{
				ImageLoader.display(getApplicationContext(), icon, AppInfo.RES_URL + info.iconPath, StoragePaths.getImageCachePath());
			}

			// bind status.
			refreshDownloadButton();

			Gallery gallery = (Gallery) findViewById(RecommendHelper.getViewId(this, "gallery"));
			if ((gallery != null) && (info.picturePath != null))
			{
				// picturePath holds paths separated by semicolons. The gallery opens on the middle
				// one: three paths give position 1, and four give position 2.
				String[] urlStr = info.picturePath.split(";");
				gallery.setAdapter(new GalleryImageAdapter(this, this, urlStr));
				int pos = urlStr.length / 2;
				gallery.setSelection(pos);
			}
		}
	}

	public void refreshDownloadButton()
	{
		if (appInfo != null)
		{
			// Status is recomputed before binding so the button reflects the app's current state;
			// PackageChangeHandler also calls this after installs and removals.
			appInfo.updateStatus(this);
			Button downloadButton = (Button) findViewById(RecommendHelper.getViewId(this, "downloadButton"));
			RecommendHelper.bindButton(this, this, downloadButton, appInfo, false);
		}
	}


	@Override
	public void onTaskSuccess(Map taskArgs)
	{
		super.onTaskSuccess(taskArgs);
		Integer taskType = (Integer) taskArgs.get("tasktype");
		// Only task type 103 changes this page; any other type gets only what super does.
		if (taskType.intValue() == 103)
		{
			// The app is re-read from RecommendState by appId rather than reusing the old appInfo.
			appInfo = RecommendState.getInstance().findApp(appId);
			showDetailLayout();
			bindAppInfo(appInfo);
			StatHelper.count("detail_loadtime", String.valueOf(System.currentTimeMillis() - startTime));
		}
	}

	@Override
	public void onTaskError(Map taskArgs)
	{
		super.onTaskError(taskArgs);
		Integer taskType = (Integer) taskArgs.get("tasktype");
		if (taskType.intValue() == 103)
		{
			showFailed(HttpClient.getMessage(((Integer) taskArgs.get("errcode")).intValue()));
		}
	}
	
	/**
	 * Hides the loading and failed layouts, either of which may be absent, and shows the scroll
	 * view that holds the details.
	 */
	protected void showDetailLayout() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
		if (this.failedLayout != null) {
			failedLayout.setVisibility(View.GONE);
		}
		ScrollView svLayout = (ScrollView)findViewById(RecommendHelper.getViewId(getApplicationContext(), "detailLayout"));
		if (svLayout != null) {
			svLayout.setVisibility(View.VISIBLE);
		}
	}
}
