/*
 * Drives a shop-search results screen. It reads the location and keyword passed in the launching
 * intent, fetches pages of shops from ShopSearchService on background threads, and publishes them
 * through observables bound to the layout. Sort buttons and the initial load replace the list from
 * page 1, while pull-to-refresh on the list runs GetDataTask to append the next page. pageIndex,
 * pageSize and totalCount are shared by loadData, hasNextPage and the task, and together decide
 * whether more pages exist. init must run before any load, since it creates the service and reads
 * the location that loadData needs.
 */
package com.brivanex.viewmodels;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brivanex.R;
import com.brivanex.SearchActivity;
import com.brivanex.ShopActivity;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.ShopSearchService;
import com.brivanex.ui.PullToRefreshListView;
import com.brivanex.vo.LocationInfo;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.Arrays;

public class SearchViewModel {
	private SearchActivity context;
	
	private LocationInfo currentLocation;
	private String keyword;
	
	/**** properties ****/
	// sort types
	public BooleanObservable SortTypeDistance = new BooleanObservable(true);
	public BooleanObservable SortTypeHot = new BooleanObservable();
	public BooleanObservable SortTypeScore = new BooleanObservable();
	
	/**
	 * Starts true so the empty-result state is not shown before the first load finishes; loadData
	 * later sets it to whether totalCount is above zero.
	 */
	public BooleanObservable HasData = new BooleanObservable(true);
	public BooleanObservable ShowSortBar = new BooleanObservable(false);
	public StringObservable LocationName = new StringObservable();
	public ArrayListObservable<ShopSearchItem> Items = new ArrayListObservable<ShopSearchItem>(ShopSearchItem.class);
	
	/**
	 * pageIndex is 1-based; multiplied by pageSize it gives hasNextPage the number of rows
	 * requested so far.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int totalCount = 0;
	
	/**
	 * Sort code sent to the service: 3 for distance, 1 for hot, 2 for score, as set by
	 * SortTypeChange; it starts at 3 to agree with SortTypeDistance starting true.
	 */
	private int sortType = 3;
	
	/**** functions ****/
	private ShopSearchService service = null;
	
	public SearchViewModel(SearchActivity context) {
		this.context = context;
	}
	
	public void init() {
		initParams();
		
		service = new ShopSearchService(context);
		
		getListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		
		new Thread(new Runnable() {
	        public void run() {
	        	context.ShowProgressDialog("");
	        	loadData(false);
	        }
	    }).start();
	}
	
	/**
	 * Finishes the screen when the app's current location is in a different city from the one the
	 * results were searched in; if either location is missing, nothing happens.
	 */
	public void reInit() {
		LocationInfo location = ((BrivaNexApplication) context.getApplication()).getCurrentLocationService().GetLocation();
		if (currentLocation != null && location != null) {
			if (!location.getCity().getCityName().equals(currentLocation.getCity().getCityName())) {
				context.finish();
			}
		}
	}
	
	/**
	 * Reads location and keyword from the intent extras, then on a background thread records the
	 * location in history only when both coordinates are positive, and makes it the app's current
	 * location.
	 */
	private void initParams() {
		Bundle bundle = context.getIntent().getExtras();
		if (bundle != null) {
			this.currentLocation = (LocationInfo) bundle.getSerializable("location");
			this.keyword = bundle.getString("keyword");
			
			// set location
			new Thread(new Runnable() {
		        public void run() {
		        	if (currentLocation.getLat() > 0 && currentLocation.getLon() > 0) {
		        		// set location history
		        		((BrivaNexApplication) context.getApplication()).getLocationHistoryService().AddLocation(currentLocation);
		        	}
		        	// set location
		        	((BrivaNexApplication) context.getApplication()).getCurrentLocationService().SetLocation(currentLocation);
		        }
		    }).start();
		}
		LocationName.set("我在：" + currentLocation.toString());
	}
	
	public Command SortTypeChange = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			// The pressed button's id picks which sort flag is on and the sort code; any other id
			// leaves the sort unchanged but still reloads.
			int vid=view.getId();
			switch (vid) {
				case R.id.stb1:
	       			SortTypeDistance.set(true);
	       			SortTypeHot.set(false);
	       			SortTypeScore.set(false);
	       			sortType = 3;
	       			break;
				case R.id.stb2:
	       			SortTypeDistance.set(false);
	       			SortTypeHot.set(true);
	       			SortTypeScore.set(false);
	       			sortType = 1;
	       			break;
				case R.id.stb3:
	       			SortTypeDistance.set(false);
	       			SortTypeHot.set(false);
	       			SortTypeScore.set(true);
	       			sortType = 2;
	       			break;
				default:
					break;
			}
			// A new sort restarts at page 1 and replaces the list rather than appending.
			pageIndex = 1;
			context.ShowProgressDialog("");
			new Thread(new Runnable() {
		        public void run() {
		        	loadData(false);
		        }
		    }).start();
		}
	};
	
	public Command ShopItemClickHandler=new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			// args[1] is read as the clicked row's position in Items.
			int position = (Integer) args[1];
			ShopSearchItem item = Items.get(position);
			
			Intent intent=new Intent(context.getParent(), ShopActivity.class);
			intent.putExtra("id", Integer.toString(item.ShopId));
			
			context.startActivity(intent);
		}
	};
	
	private void loadData(boolean append) {
		boolean loaded = false;
		try {
			// Coordinates are divided by 1000000 before the request, so a longitude of 121470000
			// is sent as 121.47.
			PagingResult<ShopSearchItem> results = service.GetList(pageIndex, pageSize, currentLocation.getCity().getCityName(), sortType, new Double(currentLocation.getLon()) / 1000000, new Double(currentLocation.getLat()) / 1000000, keyword);
			if (results != null && results.Items != null) {
				loaded = true;
				totalCount = results.Total;
				if (append) {
					Items.addAll(Arrays.asList(results.Items));
				}
				else {
					// A fresh load replaces the whole list and scrolls back to the top; an append
					// keeps the current position.
					Items.setArray(results.Items);
					context.ResetListPostion();
				}
			}
			// Shows loaded rows over total, for example 20/25 after two pages of 10.
			if (totalCount > 0)
				context.ShowToast(Items.get().size() + "/" + totalCount);
		} 
		catch (Exception ex) {
		    Log.e(SearchViewModel.class.getName(), ex.getMessage(), ex);
		    context.ShowToast("加载数据失败..");
		}
		finally { 
			if (append && !loaded) {
				pageIndex--; // a page that failed is asked for again on the next pull
			}
			context.HideProgressDialog();	// hide progress
			// These flags are set on the UI thread because loadData runs on worker threads; the
			// sort bar is shown only when the first result is not a lite item.
			if (!append) {
				context.runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						HasData.set(totalCount > 0);
						if (totalCount > 0) {
							ShowSortBar.set(!Items.get(0).IsLite.get());
						}
					}
				});
			}
			getListView().SetRefreshMoreVisible(hasNextPage());
		}
	}
	
	private boolean hasNextPage() {
		// True while the rows requested are fewer than totalCount: with 10 per page and 25 in
		// total, page 2 gives 20 < 25 so more remain, and page 3 gives 30, which stops paging.
		return (pageIndex * pageSize < totalCount);
	}
	
	private PullToRefreshListView getListView() {
		return (PullToRefreshListView) context.findViewById(R.id.shopList);
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, ShopSearchItem[]>
    {
      @Override
      protected ShopSearchItem[] doInBackground(Void[] params)
      {
    	// Advances the page before loading; loadData steps it back if that page fails, so the same
    	// page is asked for on the next pull.
    	if (hasNextPage()) {
    		pageIndex++;
    		loadData(true);
    	}
        return null;
      }

      @Override
      protected void onPostExecute(ShopSearchItem[] result)
      {
    	// Runs on the UI thread after the background work and closes the refresh header even when
    	// no page was fetched.
    	getListView().onRefreshComplete();
        super.onPostExecute(result);
      }
    }
}
