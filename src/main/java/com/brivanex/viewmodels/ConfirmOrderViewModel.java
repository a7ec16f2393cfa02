/*
 * Builds the order confirmation screen from the hosting activity's intent extras: the shop id,
 * shop name, consume time and a serialized ShoppingCart. Init must run first, because it fills
 * these fields and turns the cart's totals, discount and extra charges into bindable strings. It
 * also adds one ProductItem per cart line to ProductItems. Submit later forwards the stored shop
 * fields to SubmitOrderActivity. When the cart extra is absent, Init shows a toast and finishes
 * the activity instead of filling the view.
 */
package com.brivanex.viewmodels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brivanex.ConfirmOrderActivity;
import com.brivanex.R;
import com.brivanex.SubmitOrderActivity;
import com.brivanex.utils.StaticListViewHelper;
import com.brivanex.vo.ExtraCharge;
import com.brivanex.vo.ShoppingCart;
import com.brivanex.vo.ShoppingCartProductItem;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.FloatObservable;
import gueei.binding.observables.StringObservable;

public class ConfirmOrderViewModel {

	/**
	 * The activity is used to read the launch intent, find the list view, show the toast and
	 * finish.
	 */
	private ConfirmOrderActivity context;
	
	public ConfirmOrderViewModel(ConfirmOrderActivity activity)
	{
		context = activity;
	}
	
	/**
	 * These public observables are the values the layout binds to; Init writes them once from the
	 * cart.
	 */
	public StringObservable ShopName = new StringObservable();
	public ArrayListObservable<ProductItem> ProductItems = new ArrayListObservable<ProductItem>(ProductItem.class);
	public StringObservable ProductAmountContent = new StringObservable();
	public StringObservable ExtraChargesContent = new StringObservable();
	public FloatObservable DeliveryExpense = new FloatObservable(0F);
	public FloatObservable TotalAmount = new FloatObservable(0F);
	
	
	private int shopId;
	private String shopName;
	private int consumeTime;
	private ShoppingCart shoppingCart;
	
	/**
	 * Calls initParams before anything else, because every later step reads the fields it sets.
	 */
	public void Init()
	{
		initParams();
		
		if(shoppingCart != null)
		{
			String productAmountContent = String.valueOf(shoppingCart.getTotalProductAmount());
			// The rate is shown only when it lies strictly between 0 and 1. For example, an amount
			// of 20.0 with rate 0.8 becomes "20.0×0.8", while a rate of 0 or 1 leaves just "20.0".
			if(shoppingCart.getDiscountRate() > 0 && shoppingCart.getDiscountRate() < 1)
			{
				productAmountContent +="×" + shoppingCart.getDiscountRate();
			}
			this.ProductAmountContent.set(productAmountContent);
			this.DeliveryExpense.set(shoppingCart.getDeliveryExpense());
			this.TotalAmount.set(shoppingCart.getTotalAmount());
			
			String totalExtraCharges = "";
			if(shoppingCart.getExtraCharges()!=null)
			{
				for(ExtraCharge c : shoppingCart.getExtraCharges())
				{
					// Each charge is prefixed with a space, so a non-empty result starts with a
					// space, e.g. " name:2.0 name2:1.5". With no charges the string stays empty.
					totalExtraCharges += " " + c.getName() + ":" + String.valueOf(c.getExpense());
				}
			}
			
			this.ExtraChargesContent.set(totalExtraCharges);
			
			ProductItem item ;
			String extraChargesContent ;
			// Setting ExtraChargesContent on the new item fires that item's observer, which shows
			// or hides its extra-charges row.
			for(ShoppingCartProductItem cartItem : shoppingCart.getProductItems())
			{
				item = new ProductItem();
				item.Name.set(cartItem.getProductName());
				item.ProductPrice.set(cartItem.getUnitPrice());
				item.Quantity.set(cartItem.getQuantity());
				extraChargesContent = "";
				if(cartItem.getExtraCharges()!=null)
				{
					for(ExtraCharge c : cartItem.getExtraCharges())
					{
						extraChargesContent += c.getName() + ":" + String.valueOf(c.getExpense()) +"元/份  ";
					}
				}
				item.ExtraChargesContent.set(extraChargesContent);
				this.ProductItems.add(item);
			}
			// Runs after all items are added, so the height helper works on the filled list.
			ListView listView = (ListView)context.findViewById(R.id.shopping_car_listview);
			StaticListViewHelper.SetListViewHeightBasedOnChildren(listView);
		}
		else
		{
			context.ShowToast("错误的参数");
			context.finish();
		}
	}
	
	private void initParams()
	{
		// shopId and consumeTime travel as strings and are parsed here; a missing or non-numeric
		// value makes parseInt throw.
		Bundle bundle = context.getIntent().getExtras();
		
		shopId = Integer.parseInt(bundle.getString("shopId"));
		shopName = bundle.getString("shopName");
		consumeTime = Integer.parseInt(bundle.getString("consumeTime"));
		// This is null when the extra is absent, which Init treats as bad input.
		shoppingCart = (ShoppingCart)bundle.getSerializable("shopping_cart");
		
		ShopName.set(shopName+"订餐");
	}
	
	/**
	 * Sends the ids back as strings, the same form initParams parses. The cart itself is not put
	 * in the intent. The request code is 0.
	 */
	public Command Submit = new Command(){
		public void Invoke(View view, Object... args)
		{
			Intent intent = new Intent(context, SubmitOrderActivity.class);
			intent.putExtra("shopId", String.valueOf(shopId));
			intent.putExtra("shopName", shopName);
			intent.putExtra("consumeTime", String.valueOf(consumeTime));
			context.startActivityForResult(intent,0);
		}
	};
}
