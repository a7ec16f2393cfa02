/*
 * Backs a shop's menu screen. It loads the shop's product categories and paged product lists from
 * ShopProductService, and keeps a running item count and price total from the app's local shopping
 * cart. It also places a phone call to the shop and records that call through ShopCallService.
 * init clears the cart, reads the shop id, name and phone from the intent, loads categories on a
 * background thread and computes the totals. Products reload from page 1 when the category
 * changes, and the next page is appended on pull-to-refresh. Every loaded product's Quantity is
 * observed, so a quantity change recomputes TotalQuantity and ProductAmount from the cart.
 */
package com.brivanex.viewmodels;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.brivanex.R;
import com.brivanex.ShopMenuActivity;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.LocalShoppingCartService;
import com.brivanex.remote.ShopCallService;
import com.brivanex.remote.ShopProductService;
import com.brivanex.ui.PullToRefreshListView;
import com.brivanex.vo.Category;
import com.brivanex.vo.LocalShoppingCartProductItem;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.ShopCall;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.FloatObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopMenuViewModel {
	private ShopMenuActivity context;
	private int shopId;
	private String shopName;
	private String phoneNumber;
	private LocationInfo currentLocation;
	
	private ShopProductService productService;
	private ShopCallService shopCallService;
	
	/**** properties ****/
	// shopName
	public StringObservable ShopName = new StringObservable();	
	// categories
	public ArrayListObservable<Category> CategoryItems = new ArrayListObservable<Category>(Category.class);
	/**
	 * Index into CategoryItems of the selected category; index 0 is the added all-categories
	 * entry, whose id is 0.
	 */
	public IntegerObservable CategoryPosition = new IntegerObservable(0);
	// products
	public ArrayListObservable<ProductItem> ProductItems = new ArrayListObservable<ProductItem>(ProductItem.class);
	// product
	public FloatObservable ProductAmount = new FloatObservable(0f);
	public IntegerObservable TotalQuantity = new IntegerObservable(0);
	
	/**** command ****/
	public Command CategoryChangedHandler = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			// Changing category restarts paging at page 1 and replaces the product list, loading
			// on a background thread.
			pageIndex = 1;
			// load data
			new Thread(new Runnable() {
		        public void run() {
		        	loadProducts(false);
		        }
		    }).start();
		}
	};
	
	public Command Submit = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			//用intent启动拨打电话
		    Intent intent = new Intent(Intent.ACTION_CALL);
		    // The shop's number from the intent is dialled directly. The call record is then sent
		    // on a background thread with the city name and, when the device reports one, the
		    // phone's own number.
		    intent.setData(Uri.parse("tel:" + phoneNumber));
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(intent);
		    // add call
		    new Thread(new Runnable() {
		        public void run() {
		        	ShopCall shopCall = new ShopCall();
		        	shopCall.setCityName(currentLocation.getCity().getCityName());
		        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
		        	if (tm.getLine1Number() != null) {
		        		shopCall.setMobilePhoneNumber(tm.getLine1Number());
		        	}
		        	shopCallService.Submit(shopId, shopCall);
		        }
		    }).start();
		}
	};
	
	/**** functions ****/
	private int pageIndex = 1;
	/**
	 * Menu pages hold 15 products; with 40 in total, pages 1 and 2 cover 30, so one more page
	 * remains.
	 */
	private int pageSize = 15;
	private int totalCount = 0;
	
	/**
	 * One observer shared by every loaded product's Quantity; init creates it before any products
	 * are loaded.
	 */
	private LocalShoppingCarListener localShoppingCarListener = null;
	
	public ShopMenuViewModel(ShopMenuActivity context) {
		this.context = context;
		
		// init services
		productService = new ShopProductService(context);
		shopCallService = new ShopCallService(context);
	}
	
	public void init() {
		LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication) context.getApplication()).getLocalShoppingCarService();
		// The cart starts empty each time the menu opens, so totals and restored quantities begin
		// at zero.
		localShoppingCarService.Clear();
		localShoppingCarListener = new LocalShoppingCarListener();
		
		initParams();
		
		loadCategoryList();
		// Cal
		calProducts();
	}
	
	private void initParams() {
		Bundle bundle = context.getIntent().getExtras();
		// shopId arrives as a string extra and is parsed here; a missing or non-numeric value
		// makes parseInt throw.
		this.shopId = Integer.parseInt(bundle.getString("shopId"));
		this.shopName = bundle.getString("shopName");
		this.ShopName.set(this.shopName);
		this.phoneNumber = bundle.getString("phoneNumber");
		// Submit later takes the city name for the call record from this location.
		this.currentLocation = ((BrivaNexApplication) context.getApplication()).getCurrentLocationService().GetLocation();
		
		getListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				new GetProductsDataTask().execute();
			}
		});
	}
	
	private void loadCategoryList() {
		new Thread(new Runnable() {
	        public void run() {
	        	context.ShowProgressDialog("");
	        	try {
	        		List<Category> list = productService.GetProductCategoryList(shopId);
	    			// The list is rebuilt with an all-categories entry of id 0 first, followed by
	    			// the shop's own categories.
	    			CategoryItems.clear();
	    			CategoryItems.add(new Category("所有分类", 0));
	    			if (list != null) {
	    				CategoryItems.addAll(list);
	    			}
	    			// With no shop categories, only the all-categories entry exists, so products
	    			// are loaded right away; when categories exist, this method loads no products.
	    			if (list == null || list.size() == 0) {
	    				loadProducts(false);
	    			}
	        	}
	        	catch (Exception ex) {
	    			// On failure the progress dialog shown above is closed here, because
	    			// loadProducts is not reached to close it.
	    			context.HideProgressDialog();
	    			Log.e(ShopOrderViewModel.class.getName(), ex.getMessage(), ex);
	    			context.ShowToast("加载分类失败..");
	    			return;
	    		}
	        }
	    }).start();
	}
	
	private boolean hasNextPage() {
		return (pageIndex * pageSize < totalCount);
	}
	
	private PullToRefreshListView getListView() {
		return (PullToRefreshListView) context.findViewById(R.id.productList);
	}
	
	private void loadProducts(boolean append) {
		// Only a full reload shows and later hides the dialog; appends rely on the pull-to-refresh
		// header instead.
		if (!append)
			context.ShowProgressDialog("");
		try {
			// The selected category's id filters the products; id 0 comes from the all-categories
			// entry.
			PagingResult<ProductItem> results = productService.GetProducts(shopId, pageIndex, pageSize, CategoryItems.get(CategoryPosition.get()).getId());
			if (results != null && results.Items != null) {
				// check and init local shop car
				checkAndInitLocalShoppingCar(results.Items);
				if (append) {
					ProductItems.addAll(Arrays.asList(results.Items));
				}
				else {
					ProductItems.setArray(results.Items);
					context.ResetListPostion();
				}
				// totalCount keeps its old value when the result has no items, so hasNextPage goes
				// on using the last known total.
				totalCount = results.Total;
			}
			getListView().SetRefreshMoreVisible(hasNextPage());
			if (totalCount > 0) {
				context.ShowToast(ProductItems.get().size() + "/" + totalCount);
			}
		}
		catch (Exception ex) {
			Log.e(ShopOrderViewModel.class.getName(), ex.getMessage(), ex);
			context.ShowToast("加载产品失败..");
		}
		finally {
			if (!append) {
				context.HideProgressDialog();
			}
		}
	}
	
	private void checkAndInitLocalShoppingCar(ProductItem[] items) {
		LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication) context.getApplication()).getLocalShoppingCarService();
		// Cart entries are keyed by product id as a string, so each loaded product is matched with
		// one lookup; a later entry with the same id replaces an earlier one.
		List<LocalShoppingCartProductItem> shoppingCarItems = localShoppingCarService.GetProducts(shopId);
		Map<String, LocalShoppingCartProductItem> maps = new HashMap<String, LocalShoppingCartProductItem>();
		if (shoppingCarItems != null && shoppingCarItems.size() > 0) {
			for (LocalShoppingCartProductItem shoppingCarItem : shoppingCarItems) {
				maps.put(String.valueOf(shoppingCarItem.getProductId()), shoppingCarItem);
			}
		}
		for (int i = 0; i < items.length; i++) {
			ProductItem productItem = items[i];
			String key = String.valueOf(productItem.Id);
			if (maps.containsKey(key)) {
				// A product still in service time gets its cart quantity back. One outside service
				// time is removed from the cart by setting its quantity to 0, and the totals are
				// recomputed.
				if (productItem.IsInServiceTime.get()) {
					productItem.Quantity.set(maps.get(key).getQuantity());
				}
				else {
					context.ShowToast("您选择的产品" + productItem.Name.get() + "不再服务时间，已从购物车删除");
					localShoppingCarService.SetProduct(shopId, productItem.Id, 0, productItem.ProductPrice.get());
					calProducts();
				}
			}
			// Subscribing after the quantity is restored means the listener is not yet registered
			// for that restore; later changes reach it.
			productItem.Quantity.subscribe(localShoppingCarListener);
		}
	}
	
	/**** inner class ****/
	private class GetProductsDataTask extends AsyncTask<Void, Void, ShopSearchItem[]>
    {
		@Override
		protected ShopSearchItem[] doInBackground(Void[] params)
		{
			// Moves to the next page only when hasNextPage says more remain; loadProducts then
			// appends that page.
			if (hasNextPage()) {
	    		pageIndex++;
	    		loadProducts(true);
	    	}
	        return null;
		}
		
		@Override
		protected void onPostExecute(ShopSearchItem[] result)
		{
	    	// Closes the refresh header on the UI thread whether or not a page was loaded.
	    	getListView().onRefreshComplete();
	        super.onPostExecute(result);
		}
    }
	
	/**
	 * Sums quantities, and price times quantity, over the shop's cart entries; 2 at 3.5 and 1 at
	 * 10 give 3 items and 17.0. An empty or null cart sets both totals to zero.
	 */
	private void calProducts() {
		LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication) context.getApplication()).getLocalShoppingCarService();
		List<LocalShoppingCartProductItem> shoppingCarItems = localShoppingCarService.GetProducts(shopId);
		int count = 0;
		float amount = 0;
		if (shoppingCarItems != null && shoppingCarItems.size() > 0) {
			for (LocalShoppingCartProductItem shoppingCarItem : shoppingCarItems) {
				count += shoppingCarItem.getQuantity();
				amount += shoppingCarItem.getPrice() * shoppingCarItem.getQuantity();
			}
		}
		
		TotalQuantity.set(count);
		ProductAmount.set(amount);
	}
	
	private class LocalShoppingCarListener implements Observer {
		@Override
		public void onPropertyChanged(IObservable<?> arg0, Collection<Object> arg1) {
			// Any change to an observed Quantity recomputes both totals from the cart.
			calProducts();
		}
	};
}
