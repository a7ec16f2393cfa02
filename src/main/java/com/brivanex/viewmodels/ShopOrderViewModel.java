/*
 * View model for a shop's ordering screen, bound to the layout through gueei binding observables.
 * init reads the shop's parameters from the launching Intent. It then loads categories on a worker
 * thread and fills the cart totals from the local shopping cart. Products load page by page for
 * the selected category and take back their stored cart quantities. Each product's Quantity is
 * watched so that totals are recomputed. Submit sends the local cart to ShoppingCartService and
 * opens ConfirmOrderActivity. The fields pageIndex, totalCount and CategoryPosition are shared by
 * the category handler, the pull-to-refresh task and loadProducts.
 */
package com.brivanex.viewmodels;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brivanex.ConfirmOrderActivity;
import com.brivanex.OrderActivity;
import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.LocalShoppingCartService;
import com.brivanex.remote.ShopProductService;
import com.brivanex.remote.ShoppingCartService;
import com.brivanex.ui.PullToRefreshListView;
import com.brivanex.vo.Category;
import com.brivanex.vo.LocalShoppingCartProductItem;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.ShoppingCart;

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

public class ShopOrderViewModel {

	/**
	 * Index 0 holds the "all categories" entry, so CategoryPosition always indexes into this list
	 * when loadProducts picks a category id.
	 */
	public ArrayListObservable<Category> CategoryItems = new ArrayListObservable<Category>(Category.class);
	public IntegerObservable CategoryPosition = new IntegerObservable(0);
	public ArrayListObservable<ProductItem> ProductItems = new ArrayListObservable<ProductItem>(ProductItem.class);
	/**
	 * ProductAmount and TotalQuantity are rebuilt from the local cart by calProducts, not from
	 * ProductItems.
	 */
	public FloatObservable ProductAmount = new FloatObservable(0F);
	public IntegerObservable TotalQuantity = new IntegerObservable(0);
	public Command CategoryChangedHandler = new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			// Going back to page 1 and calling loadProducts(false) replaces the list instead of
			// appending to it.
			pageIndex = 1;

			new Thread(new Runnable() {
				@Override
				public void run() {
					loadProducts(false);
				}
			}).start();
		}
	};
	public Command Submit = new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			// The submission does network work, so it runs on a worker thread.
			new Thread(new SubmitShoppingCart()).start();
		}
	};

	private OrderActivity context;
	private ShopProductService productService;
	private int shopId;
	private String shopName;
	private int consumeTime;
	private LocationInfo currentLocation;
	/**
	 * Paging is 1-based; totalCount is the server's Total from the last successful load, and
	 * hasNextPage compares against it.
	 */
	private int pageIndex = 1;
	private int pageSize = 15;
	private int totalCount = 0;
	/**
	 * It is created in init before any product load, so checkAndInitLocalShoppingCar subscribes a
	 * non-null listener.
	 */
	private LocalShoppingCarListener localShoppingCarListener = null;

	public ShopOrderViewModel(OrderActivity context) {
		this.context = context;
		this.productService = new ShopProductService(context);
	}

	/**
	 * initParams must run first because the loads and totals below need shopId.
	 */
	public void init() {
		this.localShoppingCarListener = new LocalShoppingCarListener();
		initParams();
		loadCategoryList();
		calProducts();
	}

	public StringObservable ShopName = new StringObservable();

	private void initParams() {
		Bundle bundle = context.getIntent().getExtras();
		// shopId and consumeTime arrive as strings, and parseInt throws if either is not numeric.
		this.shopId = Integer.parseInt(bundle.getString("shopId"));
		this.shopName = bundle.getString("shopName");
		this.consumeTime = Integer.parseInt(bundle.getString("consumeTime"));
		this.currentLocation = ((BrivaNexApplication) context.getApplication()).getCurrentLocationService()
				.GetLocation();

		this.ShopName.set(this.shopName + "订餐");

		// Pulling the list fetches the next page; it does not reload page 1.
		getListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetProductsDataTask().execute();
			}
		});
	}

	/**
	 * The "all categories" entry with id 0 is always placed at index 0, so CategoryPosition 0 maps
	 * to it. The dialog is hidden only when loading fails (the service answers null then).
	 */
	private void loadCategoryList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				context.ShowProgressDialog("");

				try {
					List<Category> list = productService.GetProductCategoryList(shopId);
					if (list != null) {
						CategoryItems.clear();
						CategoryItems.add(new Category("所有分类", 0));
						CategoryItems.addAll(list);
					} else {
						context.HideProgressDialog();
						context.ShowToast("加载分类失败..");
					}
				} catch (Exception ex) {
					context.HideProgressDialog();
					Log.e(ShopOrderViewModel.class.getName(), ex.getMessage(), ex);
					context.ShowToast("加载分类失败..");
				}
			}
		}).start();
	}

	private boolean hasNextPage() {
		// Example: pageIndex 2, pageSize 15 and totalCount 31 give 30 < 31, so one more page
		// exists.
		return pageIndex * pageSize < totalCount;
	}

	private PullToRefreshListView getListView() {
		return (PullToRefreshListView) context.findViewById(R.id.productList);
	}

	/**
	 * When isGetMore is true, the next page is appended and no dialog is shown, because the
	 * refresh control shows progress. When false, the list is replaced and scrolled back.
	 */
	private void loadProducts(boolean isGetMore) {
		if (!isGetMore) {
			context.ShowProgressDialog("");
		}

		try {
			// The category id comes from the selected position; position 0 gives id 0.
			PagingResult<ProductItem> products = this.productService.GetProducts(this.shopId, this.pageIndex,
					this.pageSize, CategoryItems.get(CategoryPosition.get()).getId());
			if (products != null && products.Items != null) {
				checkAndInitLocalShoppingCar(products.Items);
				if (isGetMore)
					ProductItems.addAll(Arrays.asList(products.Items));
				else {
					ProductItems.setArray(products.Items);
					context.ResetListPostion();
				}

				// After a null or empty result totalCount keeps its old value.
				totalCount = products.Total;
			}

			getListView().SetRefreshMoreVisible(hasNextPage());

			if (totalCount > 0) {
				// Example toast: 30 items loaded out of 31 shows "30/31".
				context.ShowToast(ProductItems.get().size() + "/" + totalCount);
			}
		} catch (Exception e) {
			Log.e(ShopOrderViewModel.class.getName(), e.getMessage(), e);
			context.ShowToast("加载产品失败..");
		} finally {
			// The dialog is hidden only in the same case in which it was shown above.
			if (!isGetMore) {
				context.HideProgressDialog();
			}
		}
	}

	/**
	 * Builds a map from the product id string to the stored cart line. In-service products get
	 * their stored quantity back. Out-of-service products get a toast, are written back with
	 * quantity 0, and the totals are recomputed.
	 */
	private void checkAndInitLocalShoppingCar(ProductItem[] products) {
		LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication) context.getApplication())
				.getLocalShoppingCarService();
		List<LocalShoppingCartProductItem> shoppingCarList = localShoppingCarService.GetProducts(this.shopId);
		Map<String, LocalShoppingCartProductItem> shoppingCarListMap = new HashMap<String, LocalShoppingCartProductItem>();
		if (shoppingCarList != null && shoppingCarList.size() > 0) {
			for (LocalShoppingCartProductItem item : shoppingCarList) {
				shoppingCarListMap.put(String.valueOf(item.getProductId()), item);
			}
		}

		for (int i = 0; i < products.length; i++) {
			ProductItem product = products[i];
			String productId = String.valueOf(product.Id);
			if (shoppingCarListMap.containsKey(productId)) {
				if (product.IsInServiceTime.get()) {
					product.Quantity.set(shoppingCarListMap.get(productId).getQuantity());
				} else {
					context.ShowToast("您选择的产品" + product.Name.get() + "不再服务时间，已从购物车删除");
					localShoppingCarService.SetProduct(this.shopId, product.Id, 0,
							product.ProductPrice.get().floatValue());
					calProducts();
				}
			}

			// The listener is subscribed after the quantity is restored, so that restore does not
			// trigger calProducts; later quantity changes do.
			product.Quantity.subscribe(localShoppingCarListener);
		}
	}

	/**
	 * Example: lines of 2 × 3.5 and 1 × 4.0 give a total quantity of 3 and an amount of 11.0. A
	 * null or empty cart gives zeros.
	 */
	private void calProducts() {
		LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication) context.getApplication())
				.getLocalShoppingCarService();
		List<LocalShoppingCartProductItem> shoppingCarList = localShoppingCarService.GetProducts(this.shopId);
		int totalItemCount = 0;
		float totalPrice = 0;
		if (shoppingCarList != null && shoppingCarList.size() > 0) {
			for (LocalShoppingCartProductItem item : shoppingCarList) {
				totalItemCount += item.getQuantity();
				totalPrice += item.getPrice() * item.getQuantity();
			}
		}

		TotalQuantity.set(totalItemCount);
		ProductAmount.set(totalPrice);
	}

	private class SubmitShoppingCart implements Runnable {
		public void run() {
			ShoppingCartService shoppingCartService = new ShoppingCartService(context);
			LocalShoppingCartService localShoppingCarService = ((BrivaNexApplication) context.getApplication())
					.getLocalShoppingCarService();
			List<LocalShoppingCartProductItem> shoppingCarList = localShoppingCarService.GetProducts(shopId);
			// An empty cart returns before the progress dialog is shown.
			if (shoppingCarList == null || shoppingCarList.size() == 0) {
				context.ShowToast("您还未选择产品");
				return;
			}

			try {
				context.ShowProgressDialog("");

				// The cart is sent with the location captured in initParams.
				final ShoppingCart cart = shoppingCartService.SetShoppingCar(shopId, shoppingCarList, currentLocation);

				if (cart == null) {
					context.ShowToast("提交购物车失败..");
					return;
				}

				context.HideProgressDialog();
				// The next activity is built and started on the UI thread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(context, ConfirmOrderActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("shopping_cart", cart);
						// The same string-typed extras that initParams reads are passed on,
						// together with the serialized cart.
						bundle.putString("shopId", String.valueOf(shopId));
						bundle.putString("shopName", shopName);
						bundle.putString("consumeTime", String.valueOf(consumeTime));
						intent.putExtras(bundle);

						context.startActivityForResult(intent, 0);
					}
				});
			} catch (Exception e) {
				context.ShowToast(e.getMessage());
			} finally {
				// This runs on every path after the dialog was shown, including the null-cart
				// return and exceptions.
				context.HideProgressDialog();
			}
		}
	}

	/**
	 * The result type is never filled and doInBackground always returns null; the task only loads
	 * the next page and then ends the refresh animation on the UI thread.
	 */
	private class GetProductsDataTask extends AsyncTask<Void, Void, ShopSearchItem[]> {

		@Override
		protected ShopSearchItem[] doInBackground(Void... params) {
			// With no further page nothing loads, and the refresh simply completes.
			if (hasNextPage()) {
				pageIndex++;
				loadProducts(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(ShopSearchItem[] result) {
			getListView().onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * Any change to a subscribed product quantity recomputes the totals from the local cart.
	 */
	private class LocalShoppingCarListener implements Observer {
		@Override
		public void onPropertyChanged(IObservable<?> obj, Collection<Object> collection) {
			calProducts();
		}
	}
}
