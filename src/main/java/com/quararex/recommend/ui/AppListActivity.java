/*
 * Shows the recommended-app list. onCreate fills the list from RecommendState's in-memory list, or
 * failing that from storage. It then always asks RecommendManager for a fresh list and registers
 * the package and network receivers, which onDestroy unregisters. Task results come in through
 * onTaskSuccess and onTaskError: type 102 refreshes the list or shows the failure, and type 115
 * only redraws the rows. The static instance lets PackageChangeHandler refresh the list after
 * installs and removals.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.store.RecommendDatabase;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.listview.AppListAdapter;
import com.quararex.recommend.listview.DragRefreshListView;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.receiver.NetworkReceiver;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.stat.StatHelper;

import java.util.Map;

public class AppListActivity extends DownloadApkActivity implements AdapterView.OnItemClickListener
{
	private static AppListActivity	instance		= null;

	public static AppListActivity getInstance()
	{
		return instance;
	}

	/**
	 * ListView.
	 */
	private DragRefreshListView		listView		= null;

	/**
	 * Data of ListView.
	 */
	private AppInfoList				appInfoList		= null;

	/**
	 * Adapter of ListView.
	 */
	private AppListAdapter			adapter			= null;

	/**
	 * Time spent.
	 */
	private long					startTime		= 0;
	/**
	 * Are we using cached AppList ?
	 */
	private boolean					fromCache		= false;

	private NetworkReceiver			networkReceiver	= null;

	private Handler					handler			= new Handler();
	/**
	 * Posted once from onCreate with a delay of 10 * 1000 = 10,000 ms, that is ten seconds after
	 * the page is created.
	 */
	private Runnable				timeoutTask		= new ListLoadRunnable(this);

	@Override
	protected void retry()
	{
		// Unlike onCreate, which calls requestAppList, retry shows the loading view and then uses
		// forceRequestAppList.
		showLoading("正在加载推荐列表");
		RecommendManager.forceRequestAppList(getApplicationContext(), this);
	}
	
	/**
	 * Create layout for ListView, set adapter for ListView, set onRefresh
	 * listener for ListView, set onItemClick listener for ListView, add footer
	 * for ListView.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		adapter = new AppListAdapter(this, this);
		listView = (DragRefreshListView) this.findViewById(RecommendHelper.getViewId(this, "app_list"));
		if (listView != null)
		{
			LinearLayout listFooter = (LinearLayout) LayoutInflater.from(this).inflate(RecommendHelper.getLayoutId(this, "sdw_recommend_list_footer"), null);
			listView.addFooterView(listFooter);
			listView.attachAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnRefreshListener(new ListRefreshListener(this));
		}
	}

	/**
	 * Load data from storage, and reload data form server.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(RecommendHelper.getLayoutId(this, "sdw_recommend_list"));

		startTime = System.currentTimeMillis();
		instance = this;


		initViews();
		handler.postDelayed(timeoutTask, 10 * 1000);

		StatHelper.count("into_listActivity");
		StatHelper.reportStatus("into_listActivity");
		Context appContext = RecommendState.getInstance().getContext();

		AppInfoList appList = RecommendState.getInstance().appList;
		// A non-empty in-memory list is shown at once and marks the page as cached, so refreshList
		// skips the load-time statistics.
		if (appList != null && appList.size() > 0)
		{
			this.fromCache = true;
			refreshList();
		}
		else
		{
			// Otherwise the list is loaded from storage into RecommendState and shown if it has
			// any entries; an empty result leaves the page as it is until the request below
			// reports back.
			RecommendState.getInstance().loadAppList();
			appInfoList = RecommendState.getInstance().getAppList();
			if (appInfoList != null && appInfoList.size() > 0)
			{
				refreshList();
			}
		}
		// A null receiver makes PackageInfoReceiver use its shared instance, the same one that
		// unregister finds in onDestroy.
		PackageInfoReceiver.register(this, null);
		networkReceiver = new NetworkReceiver();
		networkReceiver.register(getApplicationContext());
		// The server request runs every time, even when cached entries are already on screen.
		RecommendManager.requestAppList(appContext, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Unlike refreshList, this hands the adapter whatever RecommendState holds, even a null or
		// empty list.
		AppInfoList list = RecommendState.getInstance().getAppList();
		adapter.setAppList(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		instance = null;
		PackageInfoReceiver.unregister(this, null);
		networkReceiver.unregister(getApplicationContext());
	}

	public void refreshList()
	{
		// The list view is shown before the data check, so an empty result still hides the loading
		// and failed views.
		showListView();
		appInfoList = RecommendState.getInstance().getAppList();
		if (appInfoList != null && appInfoList.size() > 0)
		{
			adapter.setAppList(appInfoList);
		}
		// fromCache is set only in onCreate and is not cleared in this class, so a page opened
		// from cache reports no list_loadtime or open_listSuccess, even after a later network
		// refresh.
		if (!fromCache)
		{
			StatHelper.count("list_loadtime", String.valueOf(System.currentTimeMillis() - startTime));
			StatHelper.count("open_listSuccess");
		}
	}

	@Override
	public void onTaskError(Map taskArgs)
	{
		super.onTaskError(taskArgs);
		Integer taskType = (Integer) taskArgs.get("tasktype");
		if (taskType.intValue() == 102)
		{
			String errMsg = HttpClient.getMessage(((Integer) taskArgs.get("errcode")).intValue());

			showFailed(errMsg);
			// Ends a pull-to-refresh started through ListRefreshListener, on failure just as on
			// success.
			listView.onRefreshComplete();
			StatHelper.count("open_listFailed");
		}
	}

	@Override
	public void onTaskSuccess(Map taskArgs)
	{
		super.onTaskSuccess(taskArgs);
		Integer taskType = (Integer) taskArgs.get("tasktype");
		if (taskType.intValue() == 102)
		{
			refreshList();
			listView.onRefreshComplete();
		}
		else if (taskType.intValue() == 115)
		{
			// Type 115 leaves the data as it is and only asks the adapter to redraw its rows.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (appInfoList == null)
		{
			return;
		}
		// position 0 is the list header
		if ((position - 1) > (appInfoList.size() - 1))
		{
			// With five apps, position 5 maps to index 4 and opens that app. Position 6 gives
			// index 5, which is past the end, so the click is ignored; the footer row falls in
			// this case too.
			return;
		}
		AppInfo info = appInfoList.get(position - 1);
		if (info == null)
		{
			return;
		}
		// The new flag is cleared both in memory and in the database, so it stays cleared when the
		// list is later reloaded from storage.
		info.isNew = false;
		RecommendDatabase store = RecommendState.getInstance().getDatabase();
		if (store != null) {
			store.setNew(info.appId, false);
		}
		Intent intent = new Intent(this, AppDetailActivity.class);
		// The detail page uses "appid" to find the app and "appname" to set its title before the
		// details load.
		intent.putExtra("appid", info.appId);
		intent.putExtra("appname", info.appName);
		startActivity(intent);
	}
	
	protected void showListView() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
		if (failedLayout != null) {
			failedLayout.setVisibility(View.GONE);
		}
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}
}
